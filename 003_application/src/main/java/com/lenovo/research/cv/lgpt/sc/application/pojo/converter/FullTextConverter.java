/*
 * Builds a FullTextEntity from a TextMessagePo, turning its id, document id and language type into
 * strings.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.converter;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.FullTextEntity;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.TextMessagePo;

/**
 * 全文特征对象转换工具类
 */
public class FullTextConverter {

    /**
     * 将特征对象转换为实体对象
     */
    public static FullTextEntity transPoToFullTextEntity(TextMessagePo textFeature){
        // The input and its id, documentId and languageType must be non-null, because each is
        // converted with toString() without a check.
        return FullTextEntity.builder()
                .id(textFeature.getId().toString())
                .text(textFeature.getText())
                .documentId(textFeature.getDocumentId().toString())
                .extension(textFeature.getExtension())
                .languageType(textFeature.getLanguageType().toString())
                .build();
    }
}
