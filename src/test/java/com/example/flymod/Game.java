/*
 * Runs the game start class in a second JVM on the given directory and drives it through its
 * standard streams. A daemon thread queues every printed line, error output included. play types
 * its lines plus status and drains the queue up to the status's final line, so each call returns
 * what was printed since the previous one. stop asks the game to quit, and close kills it.
 */
package com.example.flymod;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The stand-in game start in a process of its own, on a game directory, played by typed lines. */
final class Game implements AutoCloseable {
    private final Process process;
    private final Writer input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    /**
     * Uses the same java binary and classpath as the tests, so the child process loads the same
     * classes.
     */
    Game(Path gameDir) throws IOException {
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.GameStart", "--gameDir", gameDir.toString())
                .redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try {
                new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(output::add);
            } catch (UncheckedIOException ended) {
                // the process was ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Types the lines and a status; returns all that was printed since the last call, up to the status's end. */
    String play(String... lines) throws IOException, InterruptedException {
        for (String line : lines) {
            input.write(line + "\n");
        }
        input.write("status\n");
        input.flush();
        StringBuilder printed = new StringBuilder();
        // The update step appends each polled line, the status line included, before the condition
        // ends the loop.
        for (String line = ""; !line.startsWith("[status] screen:"); printed.append(line).append('\n')) {
            // A null after 120 s means no output arrived, and the assertion fails with what was
            // printed so far.
            line = output.poll(120, TimeUnit.SECONDS);
            assertNotNull(line, "the game stopped answering after:\n" + printed);
        }
        return printed.toString();
    }

    void stop() throws IOException, InterruptedException {
        input.write("stop\n");
        input.close();
        // Waits at most 30 s. close still kills the process if it has not exited by then.
        process.waitFor(30, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
