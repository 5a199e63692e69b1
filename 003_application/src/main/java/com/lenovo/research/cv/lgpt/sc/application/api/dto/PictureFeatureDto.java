/*
 * Gathers the data for one picture: its name with suffix, its storage path, the emb and textEmb
 * float lists, GPS longitude and latitude, and the date taken.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Coordinates and date are object types, so a picture without GPS or date data can leave them
 * null.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PictureFeatureDto {


    //文档名称(带后缀)
    private String docName;

    //文档存放路径
    private Path targetPath;

    private List<Float> emb;

    //文本Emb
    private List<Float> textEmb;

    // GPS longitude
    private Double longitude;


    // GPS latitude
    private Double latitude;

    // Date taken
    private LocalDateTime dateTaken;

}
