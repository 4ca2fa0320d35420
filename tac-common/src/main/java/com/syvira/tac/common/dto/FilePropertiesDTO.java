/*
 * Holds file, sheet, delimiter and field settings plus nested datasource and dataspec forms as a
 * mutable Lombok bean with no-argument and all-arguments constructors.
 */
package com.syvira.tac.common.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FilePropertiesDTO {
    private String fileName;
    private String fileType;
    private String type;
    /**
     * Lombok names this boolean's accessors isDelimitedFile() and setDelimitedFile(), dropping the
     * "is" prefix from the setter.
     */
    private boolean isDelimitedFile;
    private String delimiter;
    private String sheetName;
    private String readerType;
    private String location;
    private List<FieldData> fields;
    private List<String> sheetNames;
    private List<String> files;
    private DatasourcePropertiesDTO dataSourceForm;
    private DataspecPropertiesDTO dataSpecForm;
    private List<Map<String, Object>> fileList;
    private List<Map<String, Object>> sheetNameList;
}
