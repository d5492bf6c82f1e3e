/*
 * Entry point that boots the Spring application with the command-line arguments.
 */
package com.brivazo.algo.taichi.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TaichiServerApplication {

    public static void main(String[] args) {
        // Called first so the banner precedes Spring's startup logging.
        TaichiBanner.printBanner();

        SpringApplication.run(TaichiServerApplication.class, args);
    }

}
