/*
 * Holds basic picture metadata as a Lombok bean: name, file size, date taken, height, width and
 * GPS coordinates.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PictureInfoDto {
    /**
     * Every field is an object type, so any value that is unknown stays null.
     */
    String name;
    Long fileSize;
    LocalDateTime dateTaken;
    Integer height;
    Integer width;
    Double latitude;
    Double longitude;
}
