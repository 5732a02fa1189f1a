/*
 * Creates a temporary server folder holding plugins/BouncePads.jar, packed from target/classes
 * relative to the working directory, and then starts the test Server there. All server output goes
 * to one in-memory buffer. start, stop, run and tick each note the buffer size before acting and
 * return only the text printed since, so each call yields the output of its own step. start can
 * run again after stop and makes a new Server and Console over the same folder and buffer.
 */
package com.melnetia.bouncepads;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.Server;

import standin.Console;

/**
 * The stand-in server in a temporary folder, with the plugin packed from target/classes into
 * plugins/ the way the README's start copies the jar there.
 */
public class TestServer {
    public final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    private Console console;

    public TestServer() throws IOException {
        folder = Files.createTempDirectory("bouncepads-test");
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        Path classes = Path.of("target", "classes");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("BouncePads.jar")));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to target/classes and always use '/', as jar paths
                // require, whatever the platform separator.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file));
                jar.closeEntry();
            }
        }
        start();
    }

    public String start() {
        int from = output.size();
        // Autoflush pushes each println into the buffer at once, so since sees it.
        server = new Server(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        console = new Console(server);
        server.start();
        return since(from);
    }

    public String stop() {
        int from = output.size();
        server.stop();
        return since(from);
    }

    /** Runs console lines and returns what the server printed meanwhile. */
    public String run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            console.execute(line);
        }
        return since(from);
    }

    /** Runs ticks at once, without waiting between them. */
    public String tick(int ticks) {
        int from = output.size();
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
        }
        return since(from);
    }

    public Server server() {
        return server;
    }

    public BouncePadsPlugin plugin() {
        return BouncePadsPlugin.getInstance();
    }

    public String file(String relative) throws IOException {
        return Files.readString(folder.resolve("plugins/BouncePads").resolve(relative));
    }

    /**
     * Offsets count bytes: if the buffer held 120 bytes before a run and 180 after, the result is
     * bytes 120 to 179 decoded as UTF-8.
     */
    private synchronized String since(int from) {
        byte[] bytes = output.toByteArray();
        return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
    }
}
