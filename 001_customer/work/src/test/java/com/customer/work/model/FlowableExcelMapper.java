/*
 * Turns a spreadsheet resource into either Jackson trees or plain maps and lists, after
 * FlowableExcelParser has read it into sheets of string rows. In each sheet the first row holds
 * the paths and the second row holds the type names. Every later row becomes one object: each
 * non-empty cell is converted by its column type and inserted at its column's path. The two halves
 * mirror each other: one builds ObjectNode and ArrayNode values, the other builds LinkedHashMap
 * and ArrayList values. All instances share the static mapper, time module and parser.
 */
package com.customer.work.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.springframework.stereotype.Component;

@Component
public class FlowableExcelMapper {

    /**
     * Shared by every instance. The constructor configures it, and addNode uses its valueToTree to
     * turn cell contents, Instants included, into tree nodes.
     */
    protected static ObjectMapper objectMapper = new ObjectMapper();
    protected static JavaTimeModule javaTimeModule = new JavaTimeModule();
    /**
     * Reads the workbook into sheets of rows of cell strings, and both conversion paths consume
     * that result.
     */
    protected static FlowableExcelParser flowableExcelParser = new FlowableExcelParser();

    /**
     * Registers Java time support and turns off numeric timestamps, so Instant values from Date
     * cells become ISO text in the trees. Because the fields are static, each new instance
     * reconfigures the same mapper.
     */
    public FlowableExcelMapper() {
        objectMapper.registerModule(javaTimeModule);

        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    }

// As object Node Part

    public ArrayNode excelBookResourceToJsonNode(String resourcePath) {
        // Entry point for the tree form: returns one ArrayNode for the workbook, holding one
        // ArrayNode per sheet in workbook order.
        ArrayList<ArrayList<ArrayList<String>>> book = flowableExcelParser.parseExcelBookFromResource(resourcePath);
        return bookToJsonNode(book);
    }

    protected ArrayNode bookToJsonNode(ArrayList<ArrayList<ArrayList<String>>> book) {
        ArrayNode bookNode = objectMapper.createArrayNode();

        for (ArrayList<ArrayList<String>> sheet: book) {
            bookNode.add(sheetToJsonNode(sheet));
        }

        return bookNode;

    }

    /**
     * Row 0 supplies the path and row 1 the type for each column index, and every later row
     * becomes one element, so a sheet with fewer than three rows yields an empty array. For
     * example, paths id and name with types Integer and String turn the row 7, Bob into
     * {"id":7,"name":"Bob"}.
     */
    protected ArrayNode sheetToJsonNode(ArrayList<ArrayList<String>> rows) {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        ArrayNode arrayNode = objectMapper.createArrayNode();

        for (int rowNum = 0; rowNum < rows.size(); rowNum++) {
            if (rowNum == 0) {
                paths.addAll(rows.get(rowNum));
            }
            else if (rowNum == 1) {
                types.addAll(rows.get(rowNum));
            }
            else {
                // Each row starts from a null node, so addNode creates a fresh root object for it.
                // A row with no non-empty cell adds null.
                arrayNode.add(rowToJsonNode(types, paths, rows.get(rowNum), null));
            }
        }

        return arrayNode;
    }

    /**
     * Visits the cells left to right and merges each non-empty one into the node built so far.
     * Later cells whose paths share a prefix therefore land in the same nested object or array.
     * Null or empty cells are skipped, so their path is absent rather than null.
     */
    protected JsonNode rowToJsonNode(ArrayList<String> types, ArrayList<String> paths, ArrayList<String> row, JsonNode jsonNode) {
        for (int cellNum = 0; cellNum < row.size(); cellNum++) {
            String cellValue = row.get(cellNum);
            if (cellValue != null && !cellValue.isEmpty()) {
                // The type and the path are looked up by the same column index, so both header
                // rows must be at least as long as the data row.
                String type = types.get(cellNum);

                Object content;
                // These markers are checked before the type, so they apply in every column: __NULL
                // stores a JSON null, and __N_A keeps that literal text even in numeric columns.
                switch (cellValue) {
                    case "__NULL":
                        content = null;
                        break;
                    case "__N_A":
                        content = "__N_A";
                        break;
                    default:
                        switch (type) {
                            case "String":
                                // __EMPTY and __BLANK are recognised only in String columns,
                                // standing for an empty string and a single space, because a truly
                                // empty cell is skipped. In other columns these markers go on to
                                // that column's parser.
                                switch (cellValue) {
                                    case "__EMPTY":
                                        content = "";
                                        break;
                                    case "__BLANK":
                                        content = " ";
                                        break;
                                    default:
                                        content = cellValue;
                                        break;
                                }
                                break;
                            case "Boolean":
                                // Any text other than true, ignoring case, gives false. The
                                // numeric parsers below instead throw NumberFormatException on
                                // malformed text.
                                content = Boolean.parseBoolean(cellValue);
                                break;
                            case "Integer":
                                content = Integer.parseInt(cellValue);
                                break;
                            case "Double":
                                content = Double.parseDouble(cellValue);
                                break;
                            case "Long":
                                content = Long.parseLong(cellValue);
                                break;
                            case "Date":
                                // The yyyy-MM-dd HH:mm:ss pattern is tried first. If it fails, the
                                // text must be a plain yyyy-MM-dd date, taken as midnight, or the
                                // second DateTimeParseException escapes. Both patterns are read in
                                // the system default zone.
                                Instant instant;
                                try {
                                    LocalDateTime localDateTime = LocalDateTime.parse(cellValue, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    instant = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
                                } catch (DateTimeParseException e) {
                                    LocalDate localDate = LocalDate.parse(cellValue, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                    instant = localDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
                                }
                                // Adds the zone offset in effect at the parsed date. For example,
                                // an offset of +01:00 adds 3600 seconds.
                                content = instant.plusSeconds(ZoneId.systemDefault().getRules().getOffset(instant).getTotalSeconds());
                                break;
                            default:
                                // An unknown type name aborts the whole conversion instead of
                                // skipping the cell.
                                throw new RuntimeException("Variable type not supported: " + type);
                        }
                        break;
                }

                // The returned node is kept because the first call for a row creates the root
                // object.
                jsonNode = addNode(jsonNode, paths.get(cellNum), content);
            }
        }

        return jsonNode;
    }

    /**
     * Inserts a value at a path inside the parent and returns the parent, creating it as an object
     * when it is null. The path is split at its first '.' or '*'. The part before the delimiter is
     * a key in an object parent or an index in an array parent, and the delimiter decides whether
     * a missing child is an object ('.') or an array ('*'). For example, the path items*0.name
     * with the value x gives {"items":[{"name":"x"}]}.
     */
    protected JsonNode addNode(JsonNode parent, String path, Object value) {
        if (parent == null) {
            parent = objectMapper.createObjectNode();
        }

        int delimiterPosition = indexOfFirstDelimiter(path, ".*");

        // When there is no delimiter, or the delimiter sits at position 0, the whole path is the
        // final key or index.
        if (delimiterPosition <= 0) {
            if (parent instanceof ObjectNode) {
                ((ObjectNode)parent).set(path, objectMapper.valueToTree(value));
            }
            else {
                // For an array parent the path must be a decimal index, otherwise parsing throws
                // NumberFormatException. Index 2 on an empty array first appends three empty
                // objects and then overwrites position 2.
                int index = Integer.parseInt(path);

                // create empty objects until index exist in array
                while (parent.size() <= index) {
                    ((ArrayNode)parent).add(objectMapper.createObjectNode());
                }

                ((ArrayNode)parent).set(index, objectMapper.valueToTree(value));
            }

            return parent;
        }

        // The key is the text before the delimiter and the new path is the text after it. The
        // delimiter itself is dropped and only chooses the child's type.
        String key = path.substring(0, delimiterPosition);
        String newPath = path.substring(delimiterPosition + 1);
        String delimiter = path.substring(delimiterPosition, delimiterPosition + 1);

        JsonNode child = null;
        if (delimiter.equals(".")) {
            child = objectMapper.createObjectNode();
        }
        else if (delimiter.equals("*")) {
            child = objectMapper.createArrayNode();
        }

        if (parent instanceof ObjectNode) {
            // An existing child is reused, so several cells with the same prefix extend one nested
            // node instead of replacing it.
            JsonNode node = parent.get(key);
            if (node != null) {
                child = node;
            }

            ((ObjectNode)parent).set(key, addNode(child, newPath, value));
        }
        else {
            int index = Integer.parseInt(key);
            // ArrayNode.get returns null for an index past the end, and in that case the freshly
            // created child is used.
            JsonNode node = parent.get(index);
            if (node != null) {
                child = node;
            }

            // create empty objects until index exist in array
            while (parent.size() <= index) {
                ((ArrayNode)parent).add(objectMapper.createObjectNode());
            }
            ((ArrayNode)parent).set(index, addNode(child, newPath, value));
        }

        return parent;
    }

    /**
     * Returns the position of the first character of str that appears anywhere in delimiters, or
     * -1 if none does. For a.b*c with the delimiters .* the result is 1.
     */
    protected int indexOfFirstDelimiter(String str, String delimiters) {
        for(int i = 0; i < str.length(); i++) {
            for(char c : delimiters.toCharArray()) {
                if (str.charAt(i) == c) {
                    return i;
                }
            }
        }
        return -1;
    }

// As Object Part

    public ArrayList<ArrayList<Object>> excelBookResourceToObj(String resourcePath) {
        // Entry point for the plain form. It uses the same sheet layout and markers as the tree
        // form, but values stay Java objects, so Date cells remain Instant instances rather than
        // ISO text.
        ArrayList<ArrayList<ArrayList<String>>> book = flowableExcelParser.parseExcelBookFromResource(resourcePath);
        return bookToObj(book);
    }

    protected ArrayList<ArrayList<Object>> bookToObj(ArrayList<ArrayList<ArrayList<String>>> book) {
        ArrayList<ArrayList<Object>> bookNode = new ArrayList<>();

        for (ArrayList<ArrayList<String>> sheet: book) {
            bookNode.add(sheetToObj(sheet));
        }

        return bookNode;

    }

    /**
     * Uses the same header handling as the tree form: row 0 gives the paths, row 1 the types, and
     * each later row becomes one entry in sheet order.
     */
    protected ArrayList<Object> sheetToObj(ArrayList<ArrayList<String>> rows) {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        ArrayList<Object> arrayNode = new ArrayList<>();

        for (int rowNum = 0; rowNum < rows.size(); rowNum++) {
            if (rowNum == 0) {
                paths.addAll(rows.get(rowNum));
            }
            else if (rowNum == 1) {
                types.addAll(rows.get(rowNum));
            }
            else {
                arrayNode.add(rowToObj(types, paths, rows.get(rowNum), null));
            }
        }

        return arrayNode;
    }

    /**
     * Converts cells with the same rules as rowToJsonNode, but inserts the results with addObj
     * instead of addNode.
     */
    protected Object rowToObj(ArrayList<String> types, ArrayList<String> paths, ArrayList<String> row, Object node) {
        for (int cellNum = 0; cellNum < row.size(); cellNum++) {
            String cellValue = row.get(cellNum);
            if (cellValue != null && !cellValue.isEmpty()) {
                String type = types.get(cellNum);

                Object content;
                switch (cellValue) {
                    case "__NULL":
                        content = null;
                        break;
                    case "__N_A":
                        content = "__N_A";
                        break;
                    default:
                        switch (type) {
                            case "String":
                                switch (cellValue) {
                                    case "__EMPTY":
                                        content = "";
                                        break;
                                    case "__BLANK":
                                        content = " ";
                                        break;
                                    default:
                                        content = cellValue;
                                        break;
                                }
                                break;
                            case "Boolean":
                                content = Boolean.parseBoolean(cellValue);
                                break;
                            case "Integer":
                                content = Integer.parseInt(cellValue);
                                break;
                            case "Double":
                                content = Double.parseDouble(cellValue);
                                break;
                            case "Long":
                                content = Long.parseLong(cellValue);
                                break;
                            case "Date":
                                Instant instant;
                                try {
                                    LocalDateTime localDateTime = LocalDateTime.parse(cellValue, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    instant = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
                                } catch (DateTimeParseException e) {
                                    LocalDate localDate = LocalDate.parse(cellValue, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                    instant = localDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
                                }
                                // Applies the same offset shift as the tree form, so both outputs
                                // hold identical Instant values.
                                content = instant.plusSeconds(ZoneId.systemDefault().getRules().getOffset(instant).getTotalSeconds());
                                break;
                            default:
                                throw new RuntimeException("Variable type not supported: " + type);
                        }
                        break;
                }

                node = addObj(node, paths.get(cellNum), content);
            }
        }

        return node;
    }

    /**
     * Follows the same path rules as addNode, using LinkedHashMap for objects so keys keep column
     * order and ArrayList for arrays. Any other parent, such as a plain value already stored where
     * the path continues, ends in a RuntimeException that names its class.
     */
    protected Object addObj(Object parent, String path, Object value) {
        if (parent == null) {
            parent = new LinkedHashMap<String, Object>();
        }

        int delimiterPosition = indexOfFirstDelimiter(path, ".*");

        if (delimiterPosition <= 0) {
            if (parent instanceof LinkedHashMap) {
                ((LinkedHashMap)parent).put(path, value);
            }
            else if (parent instanceof ArrayList) {
                int index = Integer.parseInt(path);

                // create empty objects until index exist in array
                while (((ArrayList)parent).size() <= index) {
                    ((ArrayList)parent).add(new LinkedHashMap<String, Object>());
                }

                ((ArrayList)parent).set(index, value);
            }
            else {
                throw new RuntimeException("Parent type not supported: " + parent.getClass().getName());
            }

            return parent;
        }

        String key = path.substring(0, delimiterPosition);
        String newPath = path.substring(delimiterPosition + 1);
        String delimiter = path.substring(delimiterPosition, delimiterPosition + 1);

        Object child = null;
        if (delimiter.equals(".")) {
            child = new LinkedHashMap<String, Object>();
        }
        else if (delimiter.equals("*")) {
            child = new ArrayList<>();
        }

        if (parent instanceof LinkedHashMap) {
            Object node = ((LinkedHashMap)parent).get(key);
            if (node != null) {
                child = node;
            }

            ((LinkedHashMap)parent).put(key, addObj(child, newPath, value));
        }
        else if (parent instanceof ArrayList) {
            int index = Integer.parseInt(key);
            Object node;
            // ArrayList.get throws for an index past the end, so the size is checked before an
            // existing element is read.
            if (((ArrayList)parent).size() > index) {
                node = ((ArrayList)parent).get(index);
            } else {
                node = null;
            }
            if (node != null) {
                child = node;
            }

            // create empty objects until index exist in array
            while (((ArrayList)parent).size() <= index) {
                ((ArrayList)parent).add(new LinkedHashMap<String, Object>());
            }
            ((ArrayList)parent).set(index, addObj(child, newPath, value));
        }
        else {
            throw new RuntimeException("Parent type not supported: " + parent.getClass().getName());
        }

        return parent;
    }

}
