package com.syvira.tac.common.communication.commands;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The base class for commands.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseCommand implements ICommand {

  /** The sender reference id. */
  private String senderReferenceId;

  /** The unique reference id. */
  private String uniqueReferenceId;

  /** The properties. */
  @JsonAnyGetter
  @JsonAnySetter
  private Map<String, Object> properties = new LinkedHashMap<>();

  /**
   * Instantiates a new command with a random unique reference id.
   */
  public BaseCommand() {
    // Every new instance gets a fresh random id; the Lombok setter or JSON input can still replace
    // it afterwards.
    this.uniqueReferenceId = UUID.randomUUID().toString();

  }

  /**
   * Gets the properties.
   *
   * @return the properties
   */
  public Map<String, Object> getProperties() {
    // Returns the live map, not a copy. JSON keys with no matching field are put here and written
    // back out as top-level keys.
    return properties;
  }

  /**
   * Sets the properties.
   *
   * @param properties the properties
   */
  public void setProperties(Map<String, Object> properties) {
    // Replaces the map that unmatched JSON keys are written into, so later extra keys land in the
    // new map.
    this.properties = properties;
  }

  /**
   * Gets the unique reference id.
   *
   * @return the unique reference id
   */
  public String getUniqueReferenceId() {
    return uniqueReferenceId;
  }

}
