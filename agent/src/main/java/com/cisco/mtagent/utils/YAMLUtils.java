/*
 * Reads YAML configuration from a file or a string with Jackson into generic maps, lists and
 * scalars, decrypting the text first through EncryptUtils. It then walks that tree with path
 * lookups and map getters that either throw on a missing key or return null or a default. The
 * logMissing switch controls whether the lenient lookups log each absent key. JSON and YAML
 * conversion helpers round this out.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.EncryptUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

public class YAMLUtils {

    private final EncryptUtils encryptUtils;
    private final GeneralUtils generalUtils;
    private final Logger logger;
    /**
     * Off by default; when on, every lookup that returns null or a default logs the missing name.
     */
    private boolean logMissing = false;

    public YAMLUtils(EncryptUtils encryptUtils, GeneralUtils generalUtils, Logger logger) {
        this.encryptUtils = encryptUtils;
        this.generalUtils = generalUtils;
        this.logger = logger;
    }

    public void logMissing(boolean logMissing) {
        this.logMissing = logMissing;
    }

    public Object parseYamlFile(String filename) throws Exception {
        return parseYamlFile(filename, null);
    }

    /**
     * The bytes are decoded with the platform default charset. Decryption runs only when
     * shouldDecrypt says the content needs it. The plain text is then appended to decryptedBuffer
     * when one is given, and logged in full when the controller's show flag is set. With
     * Object.class, Jackson returns maps for mappings and lists for sequences.
     */
    public Object parseYamlFile(String filename, StringBuilder decryptedBuffer) throws Exception {
        YAMLFactory factory = new YAMLFactory();
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        String config = new String(Files.readAllBytes(generalUtils.pathsGetMethodWithWindowsCheck(filename)));
        if (encryptUtils.shouldDecrypt(config)) {
            logger.log("Decrypting configuration file " + filename);
            config = encryptUtils.decryptFileContent(config);
            if (decryptedBuffer != null) {
                decryptedBuffer.append(config);
            }
            if (Controller.getController().isShowDecryptedFiles()) {
                logger.log("Decrypted configuration file " + filename + "===> \n" + config);
            }
        }
        return mapper.readValue(config, Object.class);
    }

    /**
     * Unlike the file version, this always passes the text to decryptFileContent without asking
     * shouldDecrypt first. It always appends the result to a given buffer.
     */
    public Object parseYamlString(String config, StringBuilder decryptedBuffer) throws Exception {
        YAMLFactory factory = new YAMLFactory();
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        config = encryptUtils.decryptFileContent(config);
        if (decryptedBuffer != null) {
            decryptedBuffer.append(config);
        }
        return mapper.readValue(config, Object.class);
    }

    public Object parseYamlString(String config) throws Exception {
        return parseYamlString(config, null);
    }

    public Object getYamlEntry(Object mapObject, String[] path) throws Exception {
        return getYamlEntry(mapObject, path, true);
    }

    /**
     * Follows one map key per path element. A missing key returns null when mustFind is false, and
     * throws an exception naming the key otherwise. A list is returned as it is, and a scalar as
     * its string, even if more path elements remain: for path {"a","b","c"} with a.b equal to 5,
     * the result is "5". An empty path returns mapObject itself.
     */
    public Object getYamlEntry(Object mapObject, String[] path, boolean mustFind) throws Exception {
        for (String part : path) {
            Object val = ((Map<String, ?>) mapObject).get(part);
            if (val == null) {
                if (!mustFind) {
                    if (logMissing) {
                        logger.log(false, "YAMLUtils: Did not find getYamlEntry: " + part + " ,will return null...");
                    }
                    return null;
                }
                throw new Exception("YAMLUtils: Cannot find " + part + " in yaml file...");
            }
            if (val instanceof ArrayList) {
                return val;
            }
            if (!(val instanceof Map)) {
                return val.toString();
            }
            mapObject = val;
        }
        return mapObject;
    }

    /**
     * A missing entry gives def. A present value must be a Boolean, so a quoted "true" string
     * throws ClassCastException.
     */
    public boolean getMapValueBool(Map<String, ?> map, String name, boolean def) throws Exception {
        Object val = getMapValue(map, name, false);
        if (val == null) {
            return def;
        }
        return (boolean) val;
    }

    public boolean getMapValueBool(Map<String, ?> map, String name) throws Exception {
        return getMapValueBool(map, name, false);
    }

    public Object getMapValue(Map<String, ?> map, String name) throws Exception {
        return getMapValue(map, name, true);
    }

    /**
     * With notNull a missing entry throws. Without it the result is null, logged when logMissing
     * is on.
     */
    private Object getMapValue(Map<String, ?> map, String name, boolean notNull) throws Exception {
        Object value = map.get(name);
        if (value == null && notNull) {
            throw new Exception("YAMLUtils: No entry for property " + name);
        }
        if (value == null && logMissing) {
            logger.log(false, "YAMLUtils: Did not find map value for: " + name + " ,will return null...");
        }
        return value;
    }

    /**
     * Never throws on a missing entry. Inside this class a boolean third argument selects the
     * private overload, but callers outside see only this one, so a boolean they pass is a default
     * value.
     */
    public Object getMapValue(Map<String, ?> map, String name, Object def) {
        Object value = map.get(name);
        if (value == null) {
            if (logMissing) {
                logger.log(false, "YAMLUtils: Did not find map value for: " + name
                        + " , returning default value of " + def);
            }
            return def;
        }
        return value;
    }

    public String toJson(Object object) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(object);
    }

    /**
     * The cast to T is unchecked, so a type that does not fit fails only when the caller uses the
     * result.
     */
    public <T> T fromJson(String json, Class clazz) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        return (T) objectMapper.readValue(json, clazz);
    }

    /**
     * Parses the JSON into a tree and writes it back as YAML. By Jackson's default the YAML output
     * begins with a "---" document marker.
     */
    public String toYaml(String jsonString) throws Exception {
        JsonNode jsonNodeTree
                = new ObjectMapper().readTree(jsonString);
        return new YAMLMapper().writeValueAsString(jsonNodeTree);
    }

    /**
     * A String argument selects this overload over toJson(Object), so JSON-encoding a plain string
     * needs a cast to Object.
     */
    public String toJson(String yaml) throws Exception {
        ObjectMapper yamlReader = new ObjectMapper(new YAMLFactory());
        Object obj = yamlReader.readValue(yaml, Object.class);
        ObjectMapper jsonWriter = new ObjectMapper();
        return jsonWriter.writeValueAsString(obj);
    }
}
