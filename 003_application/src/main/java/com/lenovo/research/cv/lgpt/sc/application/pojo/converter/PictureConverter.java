/*
 * Converts picture data in two steps: a PictureFeatureDto becomes a Picture entity, and that
 * entity becomes a PicturePo for storage.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.converter;

import com.lenovo.research.cv.lgpt.sc.application.api.dto.PictureFeatureDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Picture;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.PicturePo;

import java.util.Arrays;

public class PictureConverter {
    /**
     * Copies the embedding, name, target path, coordinates and date taken; the document id is not
     * set here and must be filled in before persisting.
     */
    public static Picture assemblePictureEntityFromResponse(PictureFeatureDto response) {
        return Picture.builder()
                .feature(response.getEmb())
                .name(response.getDocName())
                .targetPath(response.getTargetPath())
                .latitude(response.getLatitude())
                .dateTaken(response.getDateTaken())
                .longitude(response.getLongitude())
                .build();
    }

    /**
     * The target path is not carried into the persistence object.
     */
    public static PicturePo assemblePicturePoFromEntity(Picture picture) {
        return PicturePo.builder()
                .docName(picture.getName())
                .feature(Arrays.toString(picture.getFeature().toArray(Float[]::new)))
                .documentId(picture.getDocumentId())
                .longitude(picture.getLongitude())
                .latitude(picture.getLatitude())
                .dateTaken(picture.getDateTaken())
                .build();
    }
}
