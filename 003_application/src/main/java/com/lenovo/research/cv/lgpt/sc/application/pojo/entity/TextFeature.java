/*
 * Carries one text chunk with its embedding, source document, bounding boxes, page, chunk number,
 * score and parent links, and exposes the embedding to Commons Math clustering as a point. Outside
 * this package, instances can come only from the builder.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.math3.ml.clustering.Clusterable;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class TextFeature implements Clusterable {

  private Long id;
  private String text;
  private List<Float> textEmb;
  private Document document;
  private List<List<Float>> bbox;
  private Integer page;
  private Integer chunkNum;
  private List<String> chunkKeywords;
  private Map<String, Object> properties;
  private LanguageType languageType;

  private Float score;

  private Long parentId;

  private Integer parentChunkNum;

  @Override
  public double[] getPoint() {
    // Widens each Float to double in list order; a null textEmb or a null element throws
    // NullPointerException.
    return textEmb.stream().mapToDouble(Float::doubleValue).toArray();
  }

  public List<Float> getTextEmb(){
    return textEmb;
  }
}
