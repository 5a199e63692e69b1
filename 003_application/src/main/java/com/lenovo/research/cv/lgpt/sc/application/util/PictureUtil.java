/*
 * Builds a picture description DTO from an image file. The file's leading bytes choose a JPEG, PNG
 * or BMP reader. getPictureInfo reads the metadata once and passes it to the format-specific
 * helper, which fills in the capture time and GPS position. getPictureInfo then adds the name,
 * pixel size and byte size. Unsupported formats raise UNSUPPORTED_PICTURE_FORMAT, and any other
 * failure, including date parsing errors in the helpers, is wrapped as GET_PICTURE_INFO_FAILED.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.png.PngDirectory;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.PictureInfoDto;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

import javax.imageio.ImageIO;

/**
 * Picture Util class
 */
public class PictureUtil {

    /**
     * get PictureInfo DTO
     * @param imageFile image file
     * @return PictureInfo DTO
     */
    public static PictureInfoDto getPictureInfo(File imageFile) {
        try (FileInputStream inputStream = new FileInputStream(imageFile)) {
            // Up to 8 header bytes are read, and bytesRead guards each signature test so short
            // files cannot match on stale zeros.
            byte[] headerBytes = new byte[8];
            int bytesRead = inputStream.read(headerBytes);
            // Metadata is read from the file path independently of the stream above, so the header
            // read does not consume anything it needs.
            Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
            PictureInfoDto pictureInfoDto;
            // JPEG files begin with the bytes FF D8.
            if (bytesRead >= 2 && headerBytes[0] == (byte) 0xFF && headerBytes[1] == (byte) 0xD8) {
                pictureInfoDto = getJpgPictureInfo(metadata);
            } else if (bytesRead >= 8 && headerBytes[0] == (byte) 0x89 && headerBytes[1] == 'P' &&
                    headerBytes[2] == 'N' && headerBytes[3] == 'G') {
                pictureInfoDto = getPngPictureInfo(metadata);
            } else if (bytesRead >= 2 && headerBytes[0] == 'B' && headerBytes[1] == 'M') {
                pictureInfoDto = getBmpPictureInfo(metadata);
            } else {
                throw new ApplicationBaseException(ExceptionEnum.UNSUPPORTED_PICTURE_FORMAT);
            }
            long fileSize = imageFile.length();
            // ImageIO returns null for formats it cannot decode. In that case width and height
            // stay 0 and the size check is skipped.
            BufferedImage image = ImageIO.read(imageFile);

            int imageWidth = 0;
            int imageHeight = 0;
            if(image != null){
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
                // The pixel count must be between 1 and 100,000,000. For example, 10000x10000
                // passes, and 10001x10000 fails.
                if (imageHeight*imageWidth > 100000000 || imageHeight*imageWidth < 1){
                    throw new RuntimeException("Illegal Image Size");
                }
            }
            pictureInfoDto.setName(imageFile.getName());
            pictureInfoDto.setHeight(imageHeight);
            pictureInfoDto.setWidth(imageWidth);
            pictureInfoDto.setFileSize(fileSize);
            return pictureInfoDto;
        } catch (ApplicationBaseException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an I/O error, a metadata read error or a bad date,
            // becomes GET_PICTURE_INFO_FAILED carrying the original message.
            throw new ApplicationBaseException(ExceptionEnum.GET_PICTURE_INFO_FAILED, e.getMessage());
        }
    }

    /**
     * get bmp picture info
     * @param metadata metadata
     * @return BMP picture info
     */
    private static PictureInfoDto getBmpPictureInfo(Metadata metadata){

        // The BMP path supplies only a location; the capture date is left unset.
        Double latitude = null;
        Double longitude = null;

        // Only the first GPS directory is used. Latitude and longitude stay null when the
        // directory or its decoded location is missing.
        GpsDirectory gpsDirectory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
        if (gpsDirectory != null) {
            if(gpsDirectory.getGeoLocation() != null) {
                latitude = gpsDirectory.getGeoLocation().getLatitude();
                longitude = gpsDirectory.getGeoLocation().getLongitude();
            }
        }
        return PictureInfoDto.builder()
                .longitude(longitude)
                .latitude(latitude).build();
    }

    /**
     * get png picture info
     * @param metadata metadata
     * @return PNG picture info
     */
    private static PictureInfoDto getPngPictureInfo(Metadata metadata) {
        String pngText = null;
        Collection<PngDirectory> pngDirectorys = metadata.getDirectoriesOfType(PngDirectory.class);
        for (PngDirectory directory : pngDirectorys) {
            // The first PNG-tEXt chunk whose text contains the Creation Time marker is taken.
            if (directory.getName().equals("PNG-tEXt") && directory.getDescription(PngDirectory.TAG_TEXTUAL_DATA).contains("Creation Time:")) {
                pngText = directory.getDescription(PngDirectory.TAG_TEXTUAL_DATA);
                break;
            }
        }
        // Everything after the marker, trimmed, must follow the pattern year:month:day
        // hour:minute:second with colons in the date part. Any other layout makes the parse below
        // throw.
        String dateTakenStr = pngText == null ? null : pngText.split("Creation Time:")[1].trim();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");
        // Without a matching text chunk, the date stays null rather than failing.
        LocalDateTime dateTakenTime = dateTakenStr == null ? null : LocalDateTime.parse(dateTakenStr, formatter);

        Double latitude = null;
        Double longitude = null;

        GpsDirectory gpsDirectory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
        if (gpsDirectory != null) {
            if(gpsDirectory.getGeoLocation() != null) {
                latitude = gpsDirectory.getGeoLocation().getLatitude();
                longitude = gpsDirectory.getGeoLocation().getLongitude();
            }
        }
        return PictureInfoDto.builder()
                .dateTaken(dateTakenTime)
                .longitude(longitude)
                .latitude(latitude).build();
    }

    /**
     * get jpg format picture info
     * @param metadata metadata
     * @return JPG picture info
     */
    private static PictureInfoDto getJpgPictureInfo(Metadata metadata) {
        String dateTimeOriginal = null;
        ExifSubIFDDirectory exifSubIFDDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        if (exifSubIFDDirectory != null) {
            // The capture time comes from the EXIF DateTimeOriginal tag. It is null when either
            // the EXIF sub-directory or the tag is absent.
            dateTimeOriginal = exifSubIFDDirectory.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss");
        // The EXIF date form separates date fields with colons, and a value not in that form
        // throws and is wrapped by getPictureInfo.
        LocalDateTime dateTakenTime = dateTimeOriginal == null ? null : LocalDateTime.parse(dateTimeOriginal, formatter);

        Double latitude = null;
        Double longitude = null;

        // The location is extracted the same way as in the PNG and BMP paths.
        GpsDirectory gpsDirectory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
        if (gpsDirectory != null) {
            if(gpsDirectory.getGeoLocation() != null) {
                latitude = gpsDirectory.getGeoLocation().getLatitude();
                longitude = gpsDirectory.getGeoLocation().getLongitude();
            }
        }
        return PictureInfoDto.builder()
                .dateTaken(dateTakenTime)
                .longitude(longitude)
                .latitude(latitude).build();
    }
}
