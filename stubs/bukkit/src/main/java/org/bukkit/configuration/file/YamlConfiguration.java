// Stand-in for the Bukkit/Paper API (configuration), not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration stored as YAML through SnakeYAML, keeping block and inline comments. */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** Exposes SnakeYAML's node-to-object construction (with merge keys flattened). */
    private static final class NodeReader extends SafeConstructor {
        NodeReader(LoaderOptions options) {
            super(options);
        }

        Object read(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(options.parseComments());
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        NodeReader reader = new NodeReader(loaderOptions);
        Node root;
        try {
            root = new Yaml(reader, new Representer(new DumperOptions()), new DumperOptions(), loaderOptions)
                    .compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        // The map is cleared before the top-level check, so a document whose top is not a mapping
        // leaves this configuration empty; Bukkit throws before clearing and keeps the old values.
        map.clear();
        if (root == null) {
            return;
        }
        if (!(root instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        try {
            List<String> firstComments = read(mapping, this, reader);
            // With no blank line among the first key's comments the header keeps its previous
            // value, and with comment parsing off both header and footer do; Bukkit sets both from
            // every non-empty document it loads.
            if (options.parseComments()) {
                // The lines before the last blank line of the first key's comments are the header.
                int blank = firstComments.lastIndexOf(null);
                if (blank >= 0) {
                    options.setHeader(firstComments.subList(0, blank));
                    String first = map.keySet().iterator().next();
                    setComments(first, firstComments.subList(blank + 1, firstComments.size()));
                }
                options.setFooter(lines(mapping.getEndComments()));
            }
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    /** Reads a mapping into a section; returns the comment lines of its first key. */
    private List<String> read(MappingNode node, MemorySection section, NodeReader reader) {
        reader.flatten(node);
        List<String> firstComments = null;
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = String.valueOf(reader.read(keyNode));
            // Every nested mapping becomes a section here; Bukkit first checks it for the
            // serialized-type key and, if that key is present, builds a ConfigurationSerializable
            // object from it instead.
            if (valueNode instanceof MappingNode child) {
                read(child, (MemorySection) section.createSection(key), reader);
            } else {
                section.set(key, reader.read(valueNode));
            }
            List<String> comments = lines(keyNode.getBlockComments());
            List<CommentLine> inline = valueNode instanceof ScalarNode ? valueNode.getInLineComments() : keyNode.getInLineComments();
            section.setComments(key, comments);
            section.setInlineComments(key, lines(inline));
            if (firstComments == null) {
                firstComments = comments;
            }
        }
        return firstComments == null ? Collections.emptyList() : firstComments;
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                if (comment.getCommentType() == CommentType.BLANK_LINE) {
                    lines.add(null);
                } else {
                    String value = comment.getValue();
                    lines.add(value.startsWith(" ") ? value.substring(1) : value);
                }
            }
        }
        return lines;
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> result = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                result.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                result.add(new CommentLine(null, null, line.isEmpty() ? line : " " + line, type));
            }
        }
        return result;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        // The indent is fixed at 2; Bukkit takes it from options().indent(), which defaults to 2.
        dumper.setIndent(2);
        dumper.setWidth(options.width());
        dumper.setProcessComments(options.parseComments());
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setAllowUnicode(true);
        // SnakeYAML's plain Representer has no rules for ConfigurationSerializable objects or for
        // sections held inside lists, which Bukkit's representer writes out as maps.
        Representer representer = new Representer(dumper);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        MappingNode node = write(this, representer);
        if (options.parseComments()) {
            List<String> header = options.getHeader();
            if (!header.isEmpty()) {
                List<String> top = new ArrayList<>(header);
                top.add(null);
                if (node.getValue().isEmpty()) {
                    node.setEndComments(commentLines(top, CommentType.BLOCK));
                } else {
                    Node first = node.getValue().get(0).getKeyNode();
                    List<CommentLine> merged = commentLines(top, CommentType.BLOCK);
                    if (first.getBlockComments() != null) {
                        merged.addAll(first.getBlockComments());
                    }
                    first.setBlockComments(merged);
                }
            }
            List<String> footer = options.getFooter();
            if (!footer.isEmpty()) {
                List<CommentLine> end = new ArrayList<>(node.getEndComments() == null ? List.of() : node.getEndComments());
                end.addAll(commentLines(footer, CommentType.BLOCK));
                node.setEndComments(end);
            }
        }
        if (node.getValue().isEmpty() && node.getEndComments() == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        new Yaml(new SafeConstructor(new LoaderOptions()), representer, dumper).serialize(node, writer);
        return writer.toString();
    }

    private MappingNode write(MemorySection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Node keyNode = representer.represent(key);
            Object value = section.get(key, null);
            Node valueNode = value instanceof MemorySection child ? write(child, representer) : representer.represent(value);
            List<String> comments = section.getComments(key);
            if (!comments.isEmpty()) {
                keyNode.setBlockComments(commentLines(comments, CommentType.BLOCK));
            }
            List<String> inline = section.getInlineComments(key);
            if (!inline.isEmpty()) {
                Node target = valueNode instanceof ScalarNode ? valueNode : keyNode;
                target.setInLineComments(commentLines(inline, CommentType.IN_LINE));
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
