/*
 * Creates a temporary git repository with two commits and a local source folder, serves the
 * repository over HTTP through GitlabStubServer, and points the test config classes at both before
 * loading the IPackageManager plugin. The tests build packages from a git commit and from local
 * files, check where each source file lands and what listAllPackageInfo reports, and check which
 * bad inputs end in InvalidSourceException and which in SourceAccessException. A last test calls
 * the git provider plugin directly for a path containing spaces. All tests share one package
 * manager and one packages root.
 */
package com.brivazo.algo.taichi.beans.source.impl;

import com.brivazo.algo.taichi.beans.source.api.IPackageManager;
import com.brivazo.algo.taichi.beans.source.api.PackageInfo;
import com.brivazo.algo.taichi.beans.source.api.SourcePackage;
import com.brivazo.algo.taichi.beans.source.impl.exception.InvalidSourceException;
import com.brivazo.algo.taichi.beans.source.impl.exception.SourceAccessException;
import com.brivazo.algo.taichi.git.remote.api.FileAccessException;
import com.brivazo.algo.taichi.git.remote.api.GitRemoteProvider;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;
import com.brivazo.algo.taichi.stubs.gitlab.GitlabStubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The package manager, its config and the GitLab provider joined through their plugin files; git
 * sources come from a local git repository served by the GitLab stand-in.
 */
class BasePackageManagerImplTest {

    /**
     * Fully qualified name of the main class of the git package; it is also the key under which
     * listAllPackageInfo returns that package.
     */
    private static final String HELLO = "com.taichi.script.demo.Hello";
    private static final String HELLO_V1 = """
            package com.taichi.script.demo;
            import com.brivazo.algo.taichi.beans.api.TaiChiReference;
            import com.taichi.script.demo.Util;
            import com.taichi.script.demo.Other;
            public class Hello {
                @TaiChiReference
                private Other other;
                public String hello() { return "你好" + Util.NAME + other; }
            }
            """;

    /**
     * Static, so one directory serves the whole class and already exists when setUp runs.
     */
    @TempDir
    static Path tmp;
    private static HttpServer gitlab;
    /**
     * Hash of the first commit, the only one whose Hello.java equals HELLO_V1; HEAD moves on to
     * v2, so building at this hash shows the requested version is the one fetched.
     */
    private static String commit1;
    private static IPackageManager packageManager;

    @BeforeAll
    static void setUp() throws Exception {
        // The stub server is rooted at tmp/git, so this repository is reached as project
        // "algo/operators", the project named in TestPackageManagerConfig's git location format.
        Path repo = Files.createDirectories(tmp.resolve("git/algo/operators"));
        Path java = Files.createDirectories(repo.resolve("src/main/java/com/taichi/script/demo"));
        git(repo, "init", "-q");
        Files.writeString(java.resolve("Hello.java"), HELLO_V1);
        Files.writeString(java.resolve("Util.java"), "package com.taichi.script.demo;\npublic class Util { public static final String NAME = \"u\"; }\n");
        Files.writeString(java.resolve("Other.java"), "package com.taichi.script.demo;\npublic class Other { }\n");
        // Directory and file names with spaces, read back by fetchesAFileWhosePathHasASpace.
        Files.writeString(Files.createDirectories(repo.resolve("read me")).resolve("a b.txt"), "spaced");
        git(repo, "add", ".");
        git(repo, "commit", "-q", "-m", "v1");
        // rev-parse prints the hash followed by a newline, hence the trim.
        commit1 = git(repo, "rev-parse", "HEAD").trim();
        // Changes only Hello.java, so commit -a, which stages modified tracked files, is enough
        // for the v2 commit.
        Files.writeString(java.resolve("Hello.java"), HELLO_V1.replace("Util.NAME + other", "\"v2\""));
        git(repo, "commit", "-q", "-a", "-m", "v2");

        // Port 0 lets the system choose a free port; the chosen one is read back from the server
        // address for the base URL.
        gitlab = GitlabStubServer.start(0, tmp.resolve("git").toFile(), "stub-token");
        TestGitRemoteConfig.repoUrl = "http://127.0.0.1:" + gitlab.getAddress().getPort() + "/api/v4";
        // The config holds the URL-safe Base64 form of the token the server was started with, not
        // the raw token.
        TestGitRemoteConfig.token = Base64.getUrlEncoder().encodeToString("stub-token".getBytes(StandardCharsets.UTF_8));
        TestPackageManagerConfig.rootPath = tmp.resolve("packages").toString();

        Path local = Files.createDirectories(tmp.resolve("local/com/taichi/script/local"));
        Files.writeString(local.resolve("Plain.java"), "package com.taichi.script.local;\npublic class Plain { }\n");
        // Star differs from Plain only by its wildcard import; the rejection test expects building
        // it to fail with InvalidSourceException.
        Files.writeString(local.resolve("Star.java"), "package com.taichi.script.local;\nimport com.taichi.script.demo.*;\npublic class Star { }\n");

        packageManager = PluginLoader.getPluginLoader(IPackageManager.class).getPlugin();
    }

    @AfterAll
    static void tearDown() {
        gitlab.stop(0);
    }

    @Test
    void buildsGitAndLocalPackagesAndListsThem() throws Exception {
        SourcePackage hello = packageManager.buildPackage(PackageInfo.gitPackageInfo("hello", HELLO, commit1));
        // The source file is named by the full class name plus ".java" and sits directly in the
        // source directory, not under package folders.
        assertEquals(HELLO_V1, read(hello.getSourcePath(), HELLO + ".java"));
        assertTrue(new File(hello.getSourcePath(), "com.taichi.script.demo.Util.java").isFile());
        assertTrue(new File(hello.getDependencePath(), "com.taichi.script.demo.Other.java").isFile());
        // Creating the compile flag file is what turns isBuildSuccess true for this package below;
        // the plain package gets no flag file and reports false.
        assertTrue(new File(hello.getCompileFlagFile()).createNewFile());

        String location = tmp.resolve("local").toString();
        // Arguments are type, location, alias, class name, owner and version.
        SourcePackage plain = packageManager.buildPackage(new PackageInfo(PackageInfo.Type.LOCAL_FILE_SOURCE, location,
                "plain", "com.taichi.script.local.Plain", "测试", "v7"));
        assertTrue(read(plain.getSourcePath(), "com.taichi.script.local.Plain.java").contains("class Plain"));
        assertTrue(new File(plain.getSourceInfoFile()).isFile());

        Map<String, PackageInfo> infos = packageManager.listAllPackageInfo();
        assertEquals(2, infos.size());
        PackageInfo helloInfo = infos.get(HELLO);
        assertEquals(PackageInfo.Type.GIT_SOURCE, helloInfo.getType());
        assertEquals(commit1, helloInfo.getVersion());
        assertEquals("hello", helloInfo.getAliasName());
        assertTrue(helloInfo.isBuildSuccess());
        PackageInfo plainInfo = infos.get("com.taichi.script.local.Plain");
        assertEquals("v7", plainInfo.getVersion());
        assertEquals(location, plainInfo.getLocation());
        assertEquals("测试", plainInfo.getOwner());
        assertFalse(plainInfo.isBuildSuccess());
    }

    @Test
    void rejectsInvalidAndMissingSources() {
        String location = tmp.resolve("local").toString();
        assertThrows(InvalidSourceException.class, () -> packageManager.buildPackage(new PackageInfo(PackageInfo.Type.LOCAL_FILE_SOURCE,
                location, "star", "com.taichi.script.local.Star", "tester")));
        // the declared class is Plain
        assertThrows(InvalidSourceException.class, () -> packageManager.buildPackageWithContent(new PackageInfo(null, "",
                "wrong", "com.taichi.script.local.Wrong", "tester"), Map.of("com.taichi.script.local.Wrong", "package com.taichi.script.local;\nclass Plain { }\n")));
        // No None.java exists under the local folder, so reading the source fails.
        assertThrows(SourceAccessException.class, () -> packageManager.buildPackage(new PackageInfo(PackageInfo.Type.LOCAL_FILE_SOURCE,
                location, "none", "com.taichi.script.local.None", "tester")));
        // Ghost.java does not exist at commit1; the provider's FileAccessException is kept as the
        // cause and carries the stub server's 404 message.
        SourceAccessException e = assertThrows(SourceAccessException.class,
                () -> packageManager.buildPackage(PackageInfo.gitPackageInfo("ghost", "com.taichi.script.demo.Ghost", commit1)));
        assertInstanceOf(FileAccessException.class, e.getCause());
        assertTrue(e.getCause().getMessage().contains("404 File Not Found"), e.getCause().getMessage());
    }

    @Test
    void fetchesAFileWhosePathHasASpace() throws Exception {
        // The same provider plugin the package manager uses, called without going through a
        // package.
        GitRemoteProvider provider = PluginLoader.getPluginLoader(GitRemoteProvider.class).getPlugin();
        assertEquals("spaced", provider.getFileContent("algo/operators", commit1, "read me/a b.txt"));
    }

    private static String read(String dir, String name) throws Exception {
        return Files.readString(Path.of(dir, name));
    }

    /**
     * The -c options give a committer identity and turn off signing for this command only, so
     * commits work without any git setup on the machine. Stderr is merged into the output, which
     * is read in full before waitFor so a full pipe cannot stall the process; a nonzero exit fails
     * the test with that output as the message.
     */
    private static String git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=test", "-c", "user.email=test@localhost", "-c", "commit.gpgsign=false"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }
}
