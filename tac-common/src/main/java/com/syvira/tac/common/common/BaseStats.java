/*
 * Base type for per-run processing statistics, read and written as polymorphic JSON. The "type"
 * property selects the subclass by name, and each subclass's no-arg constructor sets that same
 * name into type. Field names are mapped through StatsPrefixStrategy and unknown properties are
 * ignored. Inputs and outputs hold IOStats per named stream.
 */
package com.syvira.tac.common.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        // Each name here must equal the string the matching subclass constructor assigns to type,
        // or serialized objects will not read back as the same subclass.
        @JsonSubTypes.Type(value = ReaderStats.class, name = "reader"),
        @JsonSubTypes.Type(value = GeneratorStats.class, name = "generator"),
        @JsonSubTypes.Type(value = ResultWriterStats.class, name = "resultwriter"),
        @JsonSubTypes.Type(value = WriterStats.class, name = "writer"),
        @JsonSubTypes.Type(value = ComparatorStats.class, name = "comparator"),
        @JsonSubTypes.Type(value = TransformerStats.class, name = "transformer"),
        @JsonSubTypes.Type(value = FilterStats.class, name = "filter"),
})
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(StatsPrefixStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseStats {

    protected int runDetailId;
    protected String type;
    protected long totalTime;
    protected long processTime;
    protected long processedRecordCount;
    protected List<Map<String, IOStats>> outputs;
    protected List<Map<String, IOStats>> inputs;

    // Equality uses only the exact class and totalTime, so two stats with equal totalTime but
    // different counts compare equal.
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        BaseStats other = (BaseStats) obj;
        return this.totalTime == other.totalTime;
    }

    // Hash code based on totalTime, consistent with equals
    @Override
    public int hashCode() {
        return Objects.hash(totalTime);
    }

}
