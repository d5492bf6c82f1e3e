/*
 * Starts the admin Spring Boot application and enables JPA repositories under the service package,
 * which is where the A/B test repositories are found.
 */
package com.brivazo.algo.taichi.admin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication
@EnableJpaRepositories("com.brivazo.algo.taichi.admin.service")
public class TaichiAdminApplication {
    public static void main(String[]args){
        SpringApplication.run(TaichiAdminApplication.class, args);
    }
}
