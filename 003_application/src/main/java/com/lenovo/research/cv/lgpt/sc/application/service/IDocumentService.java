package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.KnowledgeBaseSearchResult;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.LanguageType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SearchDocumentInfo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TaskStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextFeature;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Local document subscription service interface
 */
public interface IDocumentService {
    /**
     * Reference a document from the path
     *
     * @param path      path of file or folder
     */
    void addDocumentByPath(Path path);

    /**
     * 根据前端维护的document进行文档解析处理。
     *
     * @param doc 解析前的文章对象
     * @return 已解析完的文章对象
     */
    Document parseDocument(Document doc);

    /***
     * 文章信息更新
     * @param doc 待更新文章
     */
    void updateDocument(Document doc);

    /**
     * Unsubscribe multiple document library directories and files under them
     *
     * @param pathList The Path of the file or list of folders
     */
    void deleteDocumentByPathList(List<String> pathList);

    /**
     * get documents by document ID
     *
     * @param documentId document ID
     * @return document info
     */
    Document getDocumentById(Long documentId);

    /**
     * Gets the document information of the specified file
     *
     * @param filePath document path
     * @return document info
     */
    Document getDocumentByPath(Path filePath);

    /**
     * Get the document information of the specified file list
     *
     * @param filePathList Document path information list
     * @return Retrieves the document information list
     */
    List<Document> getDocumentsByPathList(List<String> filePathList);

    /**
     * Gets all document information under the specified directory
     *
     * @param folderPath document path
     * @return Document information
     */
    List<Document> getAllDocumentsByFolder(Path folderPath);

    /**
     * 获取指定目录下所有文档信息, 包括子目录
     *
     * @param folderPath 文档目录
     * @return 文档信息列表
     */
    List<Document> getAllDocumentsByFolderStartsWith(Path folderPath);

    /**
     * get all document information
     * @return Retrieves the document information list
     */
    List<Document> getAllDocuments();

    /**
     * Get the highest priority document information by status
     *
     * @param status task status
     * @return document info
     */
    Document getHighestPriorityByStatus(TaskStatus status);

    /**
     * 根据参数匹配最合适的文档
     *
     * @param searchDocumentInfo 参数信息
     * @return 匹配结果
     */
    KnowledgeBaseSearchResult matchDocument(SearchDocumentInfo searchDocumentInfo);

    /**
     * 根据参数匹配最合适的图片表格文档
     * @param searchDocumentInfo 参数信息
     * @return 匹配结果
     */
    KnowledgeBaseSearchResult matchPicture(SearchDocumentInfo searchDocumentInfo);

    /**
     * Matches a document by its name from the given search parameters, alongside the content and
     * picture matching above.
     */
    KnowledgeBaseSearchResult matchDocName(SearchDocumentInfo searchDocumentInfo);

    /**
     * 根据参数信息，预估检索最匹配的知识库文档的时长
     *
     * @param searchDocumentInfo 参数信息
     * @return 预估时长
     */
    Integer estimateSearchTime(SearchDocumentInfo searchDocumentInfo);

    /**
     * 根据查询参数从特定文档里检索最相似的top_k chunk
     * @param question  提问词
     * @param docIds    文档id列表
     * @param threshold 相似度阈值
     * @param topK      最大召回量
     * @return          召回列表
     */
    List<TextFeature> searchRelevantTextByDoc(String question, List<Long> docIds, Float threshold, Integer topK);

    /**
     * 根据查询参数从全部文档里检索最相似的top_k chunk，根据文档扩展名过滤
     * @param question       提问词
     * @param availableExts  文档后缀名列表
     * @param threshold      相似度阈值
     * @param topK           最大召回量
     * @return               召回列表
     */
    List<TextFeature> searchRelevantTextByExtension(String question, List<String> availableExts, Float threshold, Integer topK);

    /**
     * hybrid search, 裸检索，用于单元测试
     * @param question      提问词
     * @param factor        重排序融合系数
     * @param searchWeights 召回策略权重参数
     * @param topK          最大召回量
     * @param docIds        文档id列表
     * @return              召回列表
     */
    List<TextFeature> hybridSearchForTest(String question, Float factor, Map<String, Float> searchWeights, Integer topK, List<Long> docIds);

    /**
     * 根据查询参数检索最相似的top_k chunk
     * @param question       提问词
     * @param languageType   语言，zh或en
     * @param availableExts  文档后缀名列表
     * @param targetDocs     文档id列表
     * @param searchWeights  召回策略权重参数
     * @param topK           最大召回量
     * @return               召回列表
     */
    List<TextFeature> searchRelevantTextByExtensionAndDocHybrid(String question, LanguageType languageType, List<String> availableExts, List<Long> targetDocs, Map<String, Float> searchWeights, Integer topK);

    /**
     * 根据查询参数检索最相似的top_k chunk，不重排序
     * @param question       提问词
     * @param availableExts  文档后缀名列表
     * @param targetDocs     文档id列表
     * @param searchWeights  召回策略权重参数
     * @param topK           最大召回量
     * @return               召回列表
     */
    Map<String, List<TextFeature>> searchRelevantTextByExtensionAndDocHybridForTest(String question, List<String> availableExts, List<Long> targetDocs, Map<String, Float> searchWeights, Integer topK);

    /**
     * get document content
     * @param id id of doc
     * @return content
     */
    String getDocumentContentById(Long id);

    /**
     * 如果文档是pdf，则根据pageNo检索对应页的文档内容
     * @param id         id of doc
     * @param pageNo     pageNo of doc
     * @return content
     */
    String getDocumentContentById(Long id, int pageNo);

    /**
     * 将文档切成若干chunk, 并根据kmeans算法聚类，选择cluster中心点chunk作为文档摘要特征
     * @param id   id of doc
     * @param k    n_clusters in kmeans
     * @return  形心chunk
     */
    List<TextFeature> getCentroidContentByIdUsingKmeans(Long id, int k);

    /**
     * Changes the priority of the given document, which decides which document
     * getHighestPriorityByStatus picks next.
     */
    void updateDocumentPriority(Long docId);

    /**
     * 文章检索，根据文章Id列表批量获取
     * @param ids document ids
     * @return document list
     */
    List<Document> getAllDocumentsByIdList(Set<Long> ids);
    /**
     * Returns every document that is currently in the given task status.
     */
    List<Document> getAllByStatus(TaskStatus taskStatus);
    /**
     * Finds the documents whose preview file sits at the given path.
     */
    List<Document> getDocumentByPreviewPath(Path path);
    /**
     * Semaphore that callers acquire before parsing a file, so they share one limit on how many
     * parses run at once.
     */
    Semaphore getParseFileLock();
}
