package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.InteractRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.TestDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Conversation;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.InteractContext;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.InteractType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SentenceType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Session;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SessionConfig;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextFeature;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.UserConfig;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;

import reactor.core.publisher.Flux;

/**
 * IInteractService
 */
public interface IInteractService {
    /**
     * Gets the interrogation history
     *
     * @param sessionId section ID
     * @return History
     */
    Conversation getInteractHistoryBySessionId(Long sessionId);

    /**
     * Retrieve the type of question
     *
     * @param context context
     * @return type
     */
    InteractContext getInteractTypeByQuestion(InteractContext context);

    /**
     * 核心功能-智慧对话，文本返回
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return text
     */
    Flux<Map<String, Object>> getChatResponse(SessionConfig sessionConfig, InteractContext context);

    /**
     * 停止click answer
     *
     * @return Whether the operation was successful
     */
    Boolean stopResponse();

    /**
     * 核心功能-文档生成 - 生成产品介绍文档
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getProductIntroduction(SessionConfig sessionConfig, InteractContext context);

    /**
     * 核心功能-文档生成 - 生成文档润色
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return Polish the documents
     */
    Flux<Map<String, Object>> getPolishingDocument(SessionConfig sessionConfig, InteractContext context);

    /**
     * Retrieve session message history
     *
     * @param sessionId the  id
     * @param count     message amount
     * @return list
     */
    LinkedList<Pair<String, String>> getLastConversation(Long sessionId, Integer count);

    /**
     * save message
     *
     * @param session      session
     * @param content      content
     * @param sentenceType type
     * @param interactType interact type
     * @param ctx          ctx
     * @param needSummary  need summary
     */
    void saveSentence(Session session, String content, SentenceType sentenceType, InteractType interactType, String ctx, boolean needSummary);

    /**
     * 核心功能-文档学习
     *
     * @param session            会话信息
     * @param interactContext 上下文
     * @return json
     */
    public Flux<Map<String, Object>> getRelevantDocuments(Session session, InteractContext interactContext);

    /**
     * 核心功能-智慧问答
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    public Flux<Map<String, Object>> getRelevantChunks(SessionConfig sessionConfig, InteractContext context);

    /**
     * 混合查询， 用向量空间距离和BM25检索进行混合查找
     *
     * @param sessionConfig 配置信息
     * @param query         查询
     * @param topK          topK
     * @param weight1       vectorWeight
     * @param weight2       keywordWeight
     * @return json
     */
    Flux<Map<String, Object>> getRelevantDocumentsHybrid(SessionConfig sessionConfig, String query, int topK, float weight1, float weight2);

    /**
     * 核心功能-邮件摘要
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getEmailSummary(SessionConfig sessionConfig, InteractContext context);

    /**
     * 核心功能-会议纪要
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getMeetingSummary(SessionConfig sessionConfig, InteractContext context);

    /**
     * 核心功能-会议邀请
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getMeetingInvitation(SessionConfig sessionConfig, InteractContext context);

    /**
     * 核心功能-项目进度
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getProjectStatus(SessionConfig sessionConfig, InteractContext context);

    /**
     * APP场景-PC设备
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getAnswerForDevice(SessionConfig sessionConfig, InteractContext context);

    /**
     * APP场景-会议助手
     *
     * @param interactType 交互类型
     * @return json
     */
    Flux<Map<String, Object>> getAnswerForMeeting(InteractType interactType);

    /**
     * APP基础场景-总结 - 生成摘要
     */
    Flux<Map<String, Object>> getSummaryForDocument(SessionConfig sessionConfig, InteractContext context);

    /**
     * 核心功能-翻译
     */
    Flux<Map<String, Object>> getTranslation(SessionConfig sessionConfig, InteractContext context);

    /**
     * APP中心-写作
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getWeeklyWorkReport(SessionConfig sessionConfig, InteractContext context);

    /**
     * APP中心-写作
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getSelfEvaluationReport(SessionConfig sessionConfig, InteractContext context);

    /**
     * APP中心-写作
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getProductProposalDocument(SessionConfig sessionConfig, InteractContext context);

    /**
     * APP中心-写作
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getBusinessCopy(SessionConfig sessionConfig, InteractContext context);

    /**
     * APP中心-写作
     *
     * @param sessionConfig 配置信息
     * @param context       上下文
     * @return json
     */
    Flux<Map<String, Object>> getResumePolishing(SessionConfig sessionConfig, InteractContext context);

    /**
     * Retrieves candidate chunks for a request using the user's settings, grouped under string
     * keys.
     */
    Map<String, List<TextFeature>> getChunks(InteractRequest param, UserConfig userConfig);

    /**
     * 增加提问次数
     *
     * @param sessionId sessionId
     */
    void addInterval(Long sessionId);

    /**
     * Returns BM25 keyword index information as key and value strings, and may fail with an
     * IOException while it is read.
     */
    Map<String, String> bm25Info() throws IOException;

    /**
     * Runs retrieval alone for a test request, with no answer generation, and returns the matched
     * chunks.
     */
    List<TextFeature> retrieval(TestDto testDto, UserConfig userConfig);

    /**
     * Resolves the documents that a test request refers to.
     */
    List<Document> getDocs(TestDto testDto);

    /**
     * Returns page-level text features for a test request, using the user's configuration.
     */
    List<TextFeature> getPages(TestDto testDto, UserConfig userConfig);

    /**
     * Streams picture and table results that match the query for the given session.
     */
    Flux<Map<String, Object>> getRelevantPictures(SessionConfig sessionConfig, String query);
    /**
     * Streams an answer for the service scenario, in the same map shape as the other Flux
     * responses.
     */
    Flux<Map<String, Object>> getAnswerForService(SessionConfig sessionConfig, InteractContext context);
    /**
     * Streams an answer for an application scenario, chosen by interaction type alone.
     */
    Flux<Map<String, Object>> getAnswerForApp(InteractType interactType);
    /**
     * Streams pictures that match the query, without any session configuration.
     */
    Flux<Map<String, Object>> getPicture(String query);
}
