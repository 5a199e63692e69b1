/*
 * Contract for the search index. It registers, deletes and searches document names and full-text
 * chunks, either by query text with a topK limit or by a vector point above a threshold. It also
 * reranks candidate lists using a luceneRatio weight. Collections are identified by name strings,
 * and picture vectors and service-assistant documents have their own insert and search methods.
 */
package com.lenovo.research.cv.lgpt.sc.application.api;

import com.alibaba.fastjson.JSONObject;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ServiceAssistantDocument;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextFeature;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.VectorDbResult;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.FeatureVectorPo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ILuceneService {
    void registerDocName(Document document, String filePath);
    List<VectorDbResult> getDocNameSearchResult(String query, int topK ,List<String> fileList);
    /**
     * The second argument names the collection that the feature vectors are written into.
     */
    void registerFullText(List<FeatureVectorPo> features,String insertingCollection);
    List<VectorDbResult> getFullTextSearchResult(String query, int topK);
    /**
     * This overload narrows the search with a JSONObject file filter; the two-argument form takes
     * no filter.
     */
    List<VectorDbResult> getFullTextSearchResult(String query, int topK, JSONObject fileFilter);

    void deleteFullText(List<Long> chunkId);

    void deleteDocName(Long candidateDocNameId);

    /**
     * getInfo and getCollectionSize both declare IOException, so callers must handle index read
     * failures.
     */
    Map<String,String> getInfo() throws IOException;

    void deleteAllData();

    /**
     * Takes the raw query, the text-feature list, a second mover list and a float luceneRatio, and
     * returns a single TextFeature list.
     */
    List<TextFeature> getRelativeScoreReRankList(String rawQuery, List<TextFeature> textFeatureList, List<TextFeature> moverList, float luceneRatio);


    List<VectorDbResult> getVectorListByPointWithThreshold(List<Float> point, Float threshold, JSONObject filter, Integer topK);

    long getCollectionSize(String collectionName) throws IOException;

    String getCollectionToBeInserted();

    List<String> getAllCollection();

    void createCollection(String collectionName);

    void setInsertingCollections(String collection);

    String getInsertingCollection();

    void insertPicture(FeatureVectorPo feature);
    void deleteTextById(List<Long> chunkId,String collection);


    List<VectorDbResult> getPictureVectorListByPointWithThreshold(List<Float> point, Float threshold, JSONObject fileFilter, Integer vectorTopK);
    void registerSvcAssisData(List<ServiceAssistantDocument> documentList);
    List<String> getIdByTitleSearchForSvcAssis(String query, int topK);
    String getIdByVectorSearchForSvcAssis(List<Float> point, List<String> idList);

    /**
     * Same shape as getRelativeScoreReRankList, applied to Document lists of database names and
     * content hits.
     */
    List<Document> getRelativeScoreReRankForDocName(String rawQuery, List<Document> dbDocNames, List<Document> contentTopList, float luceneRatio);
}
