/*
 * Converts between JSON text and Java objects with Jackson, optionally restricted to a JsonViews
 * view, and builds on these conversions to merge two JSON objects and to normalize JSON text. Each
 * call creates its own ObjectMapper, so no mapper state is shared between calls. The parse and
 * format methods do not throw on malformed JSON: they log a warning and return null, and mergeMaps
 * relies on that null to fall back to its unparsed inputs.
 */
package com.syvira.tac.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.common.JsonViews;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class JsonUtil.
 */
public class JsonUtil {

  /** The logger. */
  private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

  /**
   * Parses the JSON string.
   *
   * @param <T>         the generic type
   * @param inputString the input string
   * @param type        the type
   * @return the t
   */
  public static <T> T parse(String inputString, Class<T> type) {
    // Passing a null view reads every property, because view filtering is only set up when a view
    // class is given.
    return parse(null, inputString, type);
  }

  /**
   * Parses the JSON string.
   *
   * @param <T>         the generic type
   * @param <K>         the view type
   * @param viewClass   the view class
   * @param inputString the input string
   * @param type        the type
   * @return the t
   */
  @SuppressWarnings("unchecked")
  public static <T, K extends JsonViews> T parse(Class<K> viewClass, String inputString,
      Class<T> type) {
    T ret = null;
    ObjectMapper mapper = new ObjectMapper();
    // Unknown JSON properties are ignored instead of failing, so input carrying extra fields still
    // maps onto type.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    if (viewClass != null) {
      // With default view inclusion off, properties that carry no JsonView annotation are left out
      // too, so only members tagged for viewClass or a view it extends are read.
      mapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    }

    // A null input skips parsing and yields null, the same result as a parse failure.
    if (inputString != null) {
      try {
        if (viewClass != null) {
          // Any Map or List type, including a concrete subtype passed as type, is read as a
          // generic Map<?, ?> or List<?>, so nested values come back as Jackson's default maps,
          // lists, strings, numbers and booleans rather than typed beans.
          if (Map.class.isAssignableFrom(type)) {
            ret = mapper.readerWithView(viewClass)
                .forType(new TypeReference<Map<?, ?>>() {
                }).readValue(inputString);
          } else if (List.class.isAssignableFrom(type)) {
            ret = mapper.readerWithView(viewClass)
                .forType(new TypeReference<List<?>>() {
                }).readValue(inputString);
          } else {
            ret = mapper.readerWithView(viewClass).forType(type)
                .readValue(inputString);
          }
        } else {
          if (Map.class.isAssignableFrom(type)) {
            ret = (T) mapper.readValue(inputString,
                new TypeReference<Map<?, ?>>() {
                });
          } else if (List.class.isAssignableFrom(type)) {
            ret = (T) mapper.readValue(inputString, new TypeReference<List<?>>() {
            });
          } else {
            ret = mapper.readValue(inputString, type);
          }
        }
      } catch (JsonProcessingException e) {
        // Parse errors are logged and swallowed, leaving ret null, which callers such as mergeMaps
        // test for.
        logger.warn("Error parsing the JSON", e);
      }
    }
    return ret;
  }

  /**
   * Format.
   *
   * @param inputObject the input object
   * @return the string
   */
  public static String format(Object inputObject) {
    return format(null, inputObject);
  }

  /**
   * Format.
   *
   * @param viewClass   the view class
   * @param inputObject the input object
   * @return the string
   */
  public static String format(Class<? extends com.syvira.tac.common.common.JsonViews.Common> viewClass,
      Object inputObject) {
    // Mirrors parse: a null input object or a serialization failure returns null, and a non-null
    // viewClass limits output to properties tagged for that view.
    String ret = null;
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    if (viewClass != null) {
      mapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    }
    if (inputObject != null) {
      try {

        if (viewClass != null) {
          ret = mapper.writerWithView(viewClass).writeValueAsString(inputObject);
        } else {
          ret = mapper.writeValueAsString(inputObject);
        }
      } catch (JsonProcessingException e) {
        logger.warn("Error parsing the JSON", e);
      }
    }
    return ret;
  }

  /**
   * Merge maps.
   *
   * @param srcProperties    the src properties
   * @param targetProperties the target properties
   * @return the string
   */
  public static String mergeMaps(String srcProperties, String targetProperties) {
    String ret = null;

    // A null or blank side makes the other string the result without parsing it, so text that is
    // not valid JSON passes through as is.
    if (srcProperties == null || srcProperties.trim().length() == 0) {
      ret = targetProperties;
    } else if (targetProperties == null || targetProperties.trim().length() == 0) {
      ret = srcProperties;
    } else {
      Map<Object, Object> srcProps = parse(srcProperties, Map.class);
      Map<Object, Object> targetProps = parse(targetProperties, Map.class);

      // If either side is not a JSON object it fails to parse, and the other string is returned
      // untouched.
      if (srcProps == null) {
        ret = targetProperties;
      } else if (targetProps == null) {
        ret = srcProperties;
      } else {
        // Source entries overwrite target entries with the same key; for example src {"a":1} and
        // target {"a":2,"b":3} give {"a":1,"b":3}. Only top-level keys merge, so a nested object
        // from src replaces the target's whole nested object.
        for (Map.Entry<Object, Object> e : srcProps.entrySet()) {
          targetProps.put(e.getKey(), e.getValue());
        }
        ret = format(targetProps);
      }
    }

    return ret;
  }

  /**
   * Produces compact JSON: a String is treated as JSON text, read into a tree and written back,
   * while any other object is serialized directly.
   */
  public static String reformatJson(Object json) {
    ObjectMapper mapper = new ObjectMapper();
    String ret = "";
    try {
      if (json instanceof String) {
        ret = (String) json;
        if (json == null) {
          return ret;
        }
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Reading into a JsonNode keeps every field, so only layout changes; for example the text
        // { "a" : 1 } becomes {"a":1}.
        JsonNode node = mapper.readValue(ret, JsonNode.class);
        ret = mapper.writeValueAsString(node);
      } else {
        ret = mapper.writeValueAsString(json);
      }
    } catch (Exception e) {
      logger.error("Error reformatting json", e);
    }
    // On failure a String input comes back unchanged, because ret was set to it before parsing,
    // while any other input gives an empty string.
    return ret;
  }

}
