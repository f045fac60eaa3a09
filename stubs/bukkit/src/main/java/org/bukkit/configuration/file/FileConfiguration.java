// Stand-in for the Bukkit/Paper API (configuration), not the real server.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration that reads from and writes to text. */
public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
        super();
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException {
        save(new File(file));
    }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(String file) throws IOException, InvalidConfigurationException {
        load(new File(file));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        try (BufferedReader input = reader instanceof BufferedReader b ? b : new BufferedReader(reader)) {
            // Lines are joined without the newline Bukkit appends after every line, so the text
            // passed on lacks a final line break.
            loadFromString(input.lines().collect(Collectors.joining("\n")));
        }
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract FileConfigurationOptions options();
}
