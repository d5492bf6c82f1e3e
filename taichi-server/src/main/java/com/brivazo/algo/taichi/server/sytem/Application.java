package com.brivazo.algo.taichi.server.sytem;

import com.brivazo.algo.taichi.plugins.impl.PluginLoader;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.TaichiServerApplication;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;
import com.brivazo.algo.taichi.server.infrastructure.EndPoint;

import java.util.concurrent.CompletableFuture;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Standalone entry point that runs one request through the EndPoint plugin. The scene handler takes
 * its managers from Spring, where SystemInit registers the inner scenes, so a Spring context
 * without web server is started first.
 */
public class Application
{
    public static void main(String[] args){
        new SpringApplicationBuilder(TaichiServerApplication.class).web(WebApplicationType.NONE).run(args);
        PluginLoader<EndPoint> pluginLoader = PluginLoader.getPluginLoader(EndPoint.class);

        EndPoint endPoint = pluginLoader.getPlugin();
            TaichiRequest taichiRequest = new TaichiRequest("directly_scene_test", new TaichiParam());

        CompletableFuture<TaichiResult> response = endPoint.execute(taichiRequest);
        // join blocks until the request completes and throws CompletionException if it failed.
        System.out.println(response.join());

    }
}
