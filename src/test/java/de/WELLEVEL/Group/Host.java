/*
 * A test builds a folder with folder, starts a Host on it, drives it with type, waits with until
 * or answer, and closes it last. A daemon thread copies each output line to the test's console,
 * tagged with the folder name, and into a queue. until drains that queue, so a line consumed by
 * one call is not seen by the next. answer relies on the host printing a line containing " online"
 * after list.
 */
package de.WELLEVEL.Group;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * A stand-in host of stubs/ started as the README starts it, in a scratch folder whose plugins/
 * holds the built jar; lines are typed on its console and its output is read back.
 */
public class Host implements AutoCloseable {

    /**
     * folder writes this text as config.yml, and ProxyStartIT writes it too. Its database and user
     * match the ones Table connects with.
     */
    public static final String CONFIG = "mysql:\n  host: localhost\n  user: bgm\n  database: bgm_test\n  password: bgm\n";

    private final Process process;
    private final PrintWriter console;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    public Host(File folder, String main, String... properties) throws IOException {
        // The host runs from the built stubs jar alone and finds the plugins in the folder's
        // plugins/. properties go before the main class, so they act as JVM options, e.g.
        // -Dstandin.tick=5.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", new File("stubs/target/stubs-1.0.jar").getAbsolutePath()));
        command.addAll(Arrays.asList(properties));
        command.add(main);
        // Standard error is merged into the output, so startup errors such as a refused database
        // login can be waited for with until.
        process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        // Autoflush sends each typed line to the host at once.
        console = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), UTF_8), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println(folder.getName() + " | " + line);
                    output.add(line);
                }
            } catch (IOException e) {
                // the host has stopped
            }
        });
        // As a daemon, the reader does not keep the test JVM alive if a host is never closed.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A new folder target/hosts/NAME whose plugins/ holds the built jar and a listener plugin with
     * the given main class and descriptor; with config, the plugin's config.yml names the test database.
     */
    public static File folder(String name, boolean config, Class<?> listener, String descriptor) throws IOException {
        File folder = new File("target/hosts/" + name);
        // plugins names the plugin's data folder. Only its parent is created up front, so without
        // config the plugin starts with no data folder and no config.yml.
        File plugins = new File(folder, "plugins/BungeeGroupManager");
        // Removes what an earlier run left in the folder.
        deleteAll(folder);
        plugins.getParentFile().mkdirs();
        Files.copy(Paths.get("target/BungeeGroupManager.jar"), new File(folder, "plugins/BungeeGroupManager.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (config) {
            plugins.mkdir();
            Files.write(new File(plugins, "config.yml").toPath(), CONFIG.getBytes(UTF_8));
        }
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "plugins/Listener.jar")))) {
            jar.putNextEntry(new JarEntry(descriptor));
            // The same descriptor text is written whether the entry is bungee.yml or plugin.yml.
            // It names listener as main and depends on BungeeGroupManager.
            jar.write(("name: Listener\nversion: 1\ndepends: [BungeeGroupManager]\nmain: " + listener.getName() + "\n").getBytes(UTF_8));
            String path = listener.getName().replace('.', '/') + ".class";
            jar.putNextEntry(new JarEntry(path));
            // The class file is read from target/test-classes, so the tests must be compiled
            // first. Only that one class goes into the listener jar.
            jar.write(Files.readAllBytes(Paths.get("target/test-classes", path)));
        }
        return folder;
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        // listFiles answers null for a plain file or a missing path, which ends the recursion
        // there.
        for (File child : children == null ? new File[0] : children) {
            deleteAll(child);
        }
        file.delete();
    }

    public static UUID uuid(String name) {
        // A name-based UUID gives each test name one fixed UUID. The profile file, the table rows
        // and the join lines all agree on it.
        return UUID.nameUUIDFromBytes(name.getBytes(UTF_8));
    }

    public static void assertContains(String output, String... parts) {
        for (String part : parts) {
            if (!output.contains(part)) {
                throw new AssertionError("no " + part + " in\n" + output);
            }
        }
    }

    public void type(String line) {
        console.println(line);
    }

    /** The lines printed from now until each of texts has been printed. */
    public String until(String... texts) throws InterruptedException {
        StringBuilder lines = new StringBuilder();
        // The 20-second deadline covers the whole call, not each line.
        long end = System.currentTimeMillis() + 20000;
        // The texts may turn up in any order and on separate lines. E.g. until("A", "B") returns
        // once both have appeared anywhere in what was read.
        while (!Arrays.stream(texts).allMatch(text -> lines.indexOf(text) >= 0)) {
            // After the deadline the timeout is negative, so poll returns null at once if nothing
            // is queued, and the loop ends in the AssertionError.
            String line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line == null) {
                throw new AssertionError("not all of " + Arrays.toString(texts) + " in\n" + lines);
            }
            lines.append(line).append('\n');
        }
        return lines.toString();
    }

    /** Types line on the stand-in proxy and answers what it printed before the next list. */
    public String answer(String line) throws InterruptedException {
        type(line);
        // list is typed after the line so the wait ends at the host's reply to list, which comes
        // after everything the line printed. This assumes the host handles console lines in order.
        type("list");
        return until(" online");
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // waitFor blocks until the process has ended.
        process.waitFor();
    }
}
