/*
 * Mutable picture record with a name, documentId, target path, optional latitude, longitude and
 * capture time, a float feature list and free-form properties.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

@Builder
@ToString
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class Picture {
    private String name;
    private Long documentId;
    private Path targetPath;
    private Double latitude;
    private Double longitude;
    private LocalDateTime dateTaken;
    private List<Float> feature;
    private Map<String, Object> properties;
}
