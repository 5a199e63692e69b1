/*
 * Builds TextFeature entities for text chunks from two sources and turns them into DTOs. From a
 * DocumentFeatureDto response, each entry in its text info list becomes one TextFeature with its
 * embedding, content, position and chunk data. From a stored TextMessagePo, JSON columns are
 * parsed back into the embedding, bounding boxes and properties. assembleDtoFromEntity then
 * flattens a TextFeature into a TextMessageDto and reuses DocumentAssembler for the attached
 * document.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.assembler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.DocumentFeatureDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.TextMessageDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.LanguageType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextFeature;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.TextMessagePo;
import com.lenovo.research.cv.lgpt.sc.application.util.JsonUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextFeatureAssembler {
    private static final Logger log = LoggerFactory.getLogger(TextFeatureAssembler.class);

    public static List<TextFeature> assembleTextFeatureEntityFromResponse(DocumentFeatureDto documentFeatureDto) {
        // A null response gives null. Otherwise the list holds one TextFeature per text info
        // entry, in the same order. The fields cross over here: chunkNum takes the metadata's
        // child token number, while parentChunkNum takes the metadata's chunk number.
        return Optional.ofNullable(documentFeatureDto).map(dto -> dto.getTextInfoList().stream().map(text -> TextFeature
                                .builder()
                                .textEmb(text.getPageContentEmb())
                                .text(text.getPageContent())
                                .page(text.getMetaData().getPage())
                                .bbox(text.getMetaData().getBbox())
                                .chunkKeywords(text.getMetaData().getChunkKeywords())
                                .properties(text.getProperties())
                                .chunkNum(text.getMetaData().getChildTokenNum())
                                .parentChunkNum(text.getMetaData().getChunkNum())
                                .languageType(LanguageType.getLanguageTypeByString(text.getMetaData().getLanguage()))
                                .build())
                        .collect(Collectors.toList())
        ).orElse(null);
    }

    public static TextFeature assembleTextFeatureEntityFromPersist(TextMessagePo textMessagePo) {
        // The row holds only the document id, so the attached Document is built with the id alone.
        // The feature column is a JSON number array parsed as Float[] and wrapped in a list; for
        // example "[0.1, 0.2]" gives [0.1, 0.2]. When a parse returns an empty Optional, bbox
        // becomes null but properties becomes a new empty HashMap.
        return TextFeature
                .builder()
                .document(Document
                        .builder()
                        .id(textMessagePo.getDocumentId())
                        .build())
                .textEmb(Arrays.asList(JsonUtil.parse(textMessagePo.getFeature(), Float[].class).get()))
                .chunkNum(textMessagePo.getChunkNum())
                .page(textMessagePo.getPage())
                .bbox(JsonUtil.readValueWithNull(textMessagePo.getBbox(), new TypeReference<List<List<Float>>>() {
                }).orElse(null))
                .properties(
                        JsonUtil
                                .readValueWithNull(textMessagePo.getProperties(), new TypeReference<Map<String,Object>>() {
                                })
                                .orElse(new HashMap<>())
                )
                .id(textMessagePo.getId())
                .parentId(textMessagePo.getParentId())
                .text(textMessagePo.getText())
                .build();
    }

    public static TextMessageDto assembleDtoFromEntity(TextFeature textFeature) {
        // Chunk keywords are joined with '|', so [ai, gpu] gives "ai|gpu". This is the same pipe
        // format that DocumentAssembler splits for document keywords.
        return TextMessageDto
                .builder()
                .texts(textFeature.getText())
                .id(textFeature.getId())
                .bbox(textFeature.getBbox())
                .keywords(Strings.join(textFeature.getChunkKeywords(), '|'))
                .document(DocumentAssembler.assembleDocumentDtoFromEntity(textFeature.getDocument()))
                .chunkNum(textFeature.getChunkNum())
                .page(textFeature.getPage())
                .build();
    }
}
