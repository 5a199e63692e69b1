/*
 * Turns a user question, plus any selected document paths, into a stream of response maps, mostly
 * by retrieving text through the document service, fitting it into a prompt and calling the LLM
 * service. Summaries, emails, meetings and business copy run in rounds: round1 templates get full
 * answers for groups of chunks, and a later template streams over the joined results.
 * getTemplateType picks the type-specific templates from the interaction type, a round suffix and
 * the language. truncateChunk trims text to the session's token limit, and when it trims it also
 * rewrites the context's question and clears its history. Other members save sentences, rebuild
 * recent question-answer pairs, classify intent and serve search-only requests.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.alibaba.fastjson.JSON;
import com.lenovo.research.cv.lgpt.sc.application.api.ILlmService;
import com.lenovo.research.cv.lgpt.sc.application.api.ILuceneService;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.SessionAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.TextFeatureAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.InteractRequest;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.TestDto;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Conversation;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.InteractContext;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.InteractType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.LanguageType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SearchDocumentInfo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Sentence;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SentenceType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Session;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SessionConfig;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TaskStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TemplateType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextFeature;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.UserConfig;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.SentencePo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ServiceAssistantDocumentPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.SentenceRepository;
import com.lenovo.research.cv.lgpt.sc.application.repository.ServiceAssistantDocumentRepository;
import com.lenovo.research.cv.lgpt.sc.application.repository.SessionRepository;
import com.lenovo.research.cv.lgpt.sc.application.repository.TextRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IDocumentService;
import com.lenovo.research.cv.lgpt.sc.application.service.IInteractService;
import com.lenovo.research.cv.lgpt.sc.application.util.FormatUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.TemplateUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.TextUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

@Service
public class InteractService implements IInteractService {

    private static final Logger log = LoggerFactory.getLogger(InteractService.class);

    /**
     * Suffix pieces that getTemplateType puts between the interaction type name and the language
     * name. The ROUND pieces select the stages of multi-step prompts, and NON_ROUND selects
     * single-step prompts, so each must match the naming of the TemplateType constants.
     */
    private static final String ROUND1 = "_ROUND1_PROMPT_TEMPLATE_";

    private static final String ROUND2 = "_ROUND2_PROMPT_TEMPLATE_";

    private static final String ROUND3 = "_ROUND3_PROMPT_TEMPLATE_";

    private static final String NON_ROUND = "_PROMPT_TEMPLATE_";

    /**
     * Inserted ahead of the round piece only when getTemplateType is called with isShort set,
     * which only getPolishingDocument does.
     */
    private static final String SHORT = "_SHORT";

    @Autowired
    private ILlmService llmService;

    @Autowired
    private IDocumentService documentService;

    @Autowired
    private ServiceAssistantDocumentRepository saDocumentRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Autowired
    private SentenceRepository sentenceRepository;

    @Value("${part.length.max:2000}")
    private Integer maxPartLength;
    @Value("${line.length.max:1000}")
    private Integer maxLineLength;

    @Autowired
    private TextRepository textRepository;

    @Autowired
    private ILuceneService luceneService;

    /**
     * Retrieval-augmented chat. Up to three chunks are found, each is prefixed with a
     * language-specific label on its own line, the block is fitted to the token limit and the
     * answer is streamed. Any found chunks are emitted first, each as a map under the key
     * "relevant", ahead of the LLM output.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Flux<Map<String, Object>> getChatResponse(SessionConfig sessionConfig, InteractContext interactContext) {
        // Step 1. Get relevant chunks for current question.
        List<TextFeature> textFeatureList = null;
        // Because && binds tighter than ||, retrieval runs when paths are selected, or when
        // FormatUtil.useKBQA accepts the question and the knowledge base is enabled. Otherwise
        // textFeatureList stays null and the prompt gets an empty context.
        if (Objects.nonNull(interactContext.getPathList()) && !interactContext.getPathList().isEmpty() ||
            FormatUtil.useKBQA(interactContext.getQuestion()) && interactContext.getUseKnowledgeBase()) {
            List<Long> idList = null;
            if (Objects.nonNull(interactContext.getPathList()) && !interactContext.getPathList().isEmpty()) {
                idList = this.getDocumentsByPathList(interactContext.getPathList())
                        .stream()
                        .filter(Objects::nonNull)
                        .map(Document::getId)
                        .toList();
            }
            // A null language turns language filtering off. With documents selected, the search is
            // limited to their ids, and topK 3 caps the chunks that reach the prompt.
            textFeatureList = this.documentService
                    .searchRelevantTextByExtensionAndDocHybrid(
                            interactContext.getQuestion(),
                            idList == null ? interactContext.getLanguage() : null, // 选择文档后不需要语言过滤
                            null,
                            idList,
                            sessionConfig.getThresholds() /*thresholds*/,
                            3 /* topK */);
        }
        // Step 2. Concatenate chunks to instruction.
        var context = new StringBuilder();
        // The label matches the prompt language: the Chinese label for CN, "context: " otherwise.
        // Each chunk line becomes label + text + newline.
        final var flag = interactContext.getLanguage() == LanguageType.CN ? "相关资料：" : "context: ";
        if (textFeatureList != null && !textFeatureList.isEmpty()) {
            for (var textFeature : textFeatureList) {
                context.append(flag).append(textFeature.getText()).append("\n");
            }
            log.debug("Instruction is: {}", context);
            log.debug("Get {} relevant documents.", textFeatureList.size());
        } else {
            log.warn("Can't find any chunk related.");
        }
        // Step 3. Get LLM answer.
        var templateType = this.getTemplateType(interactContext, NON_ROUND, false);
        // Must run before getHistory and getQuestion are read for the LLM call. If the prompt is
        // over the token limit, truncateChunk stores a shortened question and sets the history to
        // null, and the call below then uses those values.
        var instruction = this.truncateChunk(sessionConfig, context.toString(), interactContext, templateType);
        var ret = this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                templateType,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                instruction,
                interactContext.getQuestion());
        if (textFeatureList != null && !textFeatureList.isEmpty()) {
            // startWith emits the retrieved chunks before any answer element, so a client sees the
            // sources first.
            return ret.startWith(Flux.fromIterable(textFeatureList).map(i -> Map.of("relevant", i)));
        }
        return ret;
    }

    @Override
    public Boolean stopResponse() {
        // Delegates entirely to the LLM service; the returned flag is whatever that service
        // reports.
        return this.llmService.stopResponse();
    }

    @Override
    public Flux<Map<String, Object>> getAnswerForDevice(SessionConfig sessionConfig, InteractContext interactContext) {
        // Emits one map naming the action as the lower-cased interaction type name, for example
        // DOCUMENT_SEARCH becomes "document_search", together with a stop flag. No LLM call is
        // made.
        return Flux.just(Map.of("action", interactContext.getInteractType().name().toLowerCase(), "stop", true));
    }

    @Override
    public Flux<Map<String, Object>> getAnswerForMeeting(InteractType type) {
        // The meeting type is ignored; the reply is only a stop marker.
        return Flux.just(Map.of("stop", true));
    }

    @Override
    public Flux<Map<String, Object>> getSummaryForDocument(SessionConfig sessionConfig,
                                                           InteractContext interactContext) {
        // Dispatch by selection count: no paths is handled here, one path goes to
        // summaryForSingleDocument, and two or more go to summaryForMultiDocuments.
        if (interactContext.getPathList() == null || interactContext.getPathList().isEmpty()) {
            // 没有选择资料的情况下，如果用户输入了一个超长的字符串，则当做是纯文本处理
            // 如果是短字符串，则当做选择的文件名处理
            if (interactContext.getQuestion().length() > 100) {
                // History is passed as null, so the long text is answered on its own with the
                // plain chat template instead of a summary template.
                return llmService.getStreamAnswer(
                    sessionConfig,
                    interactContext.getMultiTurn(),
                    TemplateType.CHAT,
                    null,
                    interactContext.isRegen(),
                    interactContext.getAuth(),
                    interactContext.getQuestion());
            } else {
                // 根据用户输入查询到文档ID
                return this.getRelevantDocumentsHybrid(sessionConfig, interactContext.getQuestion(), 3, 0.5f, 0.87f);
            }
        } else if (interactContext.getPathList().size() == 1) {
            return this.summaryForSingleDocument(sessionConfig, interactContext);
        }
        return this.summaryForMultiDocuments(sessionConfig, interactContext);
    }

    /**
     * Summarises each selected document with round1 and round2 full answers, collects the
     * per-document results under numbered headings, and streams a final round3 answer over all of
     * them. The round1, round2 and round3 templates share the interaction type and language of the
     * context.
     */
    private Flux<Map<String, Object>> summaryForMultiDocuments(SessionConfig sessionConfig,
                                                               InteractContext interactContext) {
        var round1 = this.getTemplateType(interactContext, ROUND1, false);
        var round2 = this.getTemplateType(interactContext, ROUND2, false);
        var round3 = this.getTemplateType(interactContext, ROUND3, false);
        var sb = new StringBuilder();
        // k starts at 1 because it numbers the headings; the path for heading k sits at index k-1.
        for (var k = 1; k <= interactContext.getPathList().size(); k++) {
            sb.append("## 第").append(k).append("篇文章\n");
            // Each path is wrapped in a one-element list because getSingleDocumentByPathList
            // accepts exactly one path and throws ONLY_ONE_DOCUMENT otherwise.
            var document = this.getSingleDocumentByPathList(
                    Collections.singletonList(interactContext.getPathList().get(k-1)));
            // Asks for 15 representative chunks chosen by k-means, which keeps the summary input
            // bounded however long the document is.
            var chunkList = this.documentService.getCentroidContentByIdUsingKmeans(
                    document.getId(),
                    15 /* workChunkNum */);
            // One empty document ends the whole request with a fixed message, and the summaries
            // already produced for earlier documents are discarded.
            if (chunkList.isEmpty()) {
                return Flux.just(Map.of(
                        "answer", "can't generate summarize for empty document.",
                        "stop", true));
            }
            log.debug("Get {} chunks.", chunkList.size());
            // Group size for round1. For instance, with 15 chunks and a size of 4, the start
            // indices 0, 4, 8 and 12 give groups of 4, 4, 4 and 3 chunks, and each group is one
            // LLM call.
            var size = TextUtil.processedChunkNumEveryRound(chunkList.size());
            var question = interactContext.getQuestion();
            // As for a single document, round1 prompts are measured with the document name in
            // place of the question, which is put back before round2 is sized.
            interactContext.setQuestion(document.getDocName());
            // Each group's chunk texts are joined by newlines and summarised by one blocking
            // full-answer call. The partial summaries are then concatenated with no separator
            // between them.
            var allSummary = IntStream.range(0, chunkList.size())
                    .filter(i -> i % size == 0)
                    .mapToObj(i -> chunkList.subList(i, Math.min(i + size, chunkList.size())))
                    .map(subList -> subList.stream()
                            .map(TextFeature::getText)
                            .collect(Collectors.joining("\n")))
                    .map(chunk -> this.llmService.getFullAnswer(
                            sessionConfig,
                            round1,
                            interactContext.isRegen(),
                            interactContext.getAuth(),
                            document.getDocName(),
                            this.truncateChunk(sessionConfig, chunk, interactContext, round1)))
                    .collect(Collectors.joining());
            // Restoring the saved question also undoes any shortening that truncateChunk applied
            // to the document name during round1. History that truncateChunk cleared stays
            // cleared.
            interactContext.setQuestion(question);
            // The concatenated round1 output is trimmed again, because its combined length can
            // exceed the round2 prompt budget even when every group fitted.
            allSummary = this.truncateChunk(sessionConfig, allSummary, interactContext, round2);
            var reduceAnswer = this.llmService.getFullAnswer(
                    sessionConfig,
                    round2,
                    interactContext.isRegen(),
                    interactContext.getAuth(),
                    document.getDocName(),
                    interactContext.getQuestion(),
                    allSummary);
            // Each per-document reduction is placed under its heading, so round3 sees the
            // documents in path order.
            sb.append(reduceAnswer).append("\n");
        }
        // Only this final stage streams. All earlier rounds finish before the Flux is returned, so
        // every round1 and round2 call runs while the method is executing.
        return this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                round3,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                interactContext.getQuestion(),
                sb.toString());
    }

    /**
     * Same map-reduce as in summaryForMultiDocuments for one document, except that the round2
     * answer is streamed directly and there is no round3.
     */
    private Flux<Map<String, Object>> summaryForSingleDocument(SessionConfig sessionConfig,
                                                               InteractContext interactContext) {
        var document = this.getSingleDocumentByPathList(interactContext.getPathList());
        var chunkList = this.documentService.getCentroidContentByIdUsingKmeans(
                document.getId(),
                15 /* workChunkNum */);
        if (!chunkList.isEmpty()) {
            var round1 = this.getTemplateType(interactContext, ROUND1, false);
            var round2 = this.getTemplateType(interactContext, ROUND2, false);
            var size = TextUtil.processedChunkNumEveryRound(chunkList.size());
            var question = interactContext.getQuestion();
            interactContext.setQuestion(document.getDocName());
            // During round1 the question is temporarily set to the document name, so truncateChunk
            // sizes the round1 prompts with the name in the question slot.
            var allSummary = IntStream.range(0, chunkList.size())
                    .filter(i -> i % size == 0)
                    .mapToObj(i -> chunkList.subList(i, Math.min(i + size, chunkList.size())))
                    .map(subList -> subList.stream()
                            .map(TextFeature::getText)
                            .collect(Collectors.joining("\n")))
                    .map(chunk -> this.llmService.getFullAnswer(
                            sessionConfig,
                            round1,
                            interactContext.isRegen(),
                            interactContext.getAuth(),
                            document.getDocName(),
                            this.truncateChunk(sessionConfig, chunk, interactContext, round1)))
                    .collect(Collectors.joining());
            interactContext.setQuestion(question);
            allSummary = this.truncateChunk(sessionConfig, allSummary, interactContext, round2);
            // The document name, the restored question and the joined round1 summaries are all
            // passed to the round2 template.
            return this.llmService.getStreamAnswer(
                    sessionConfig,
                    interactContext.getMultiTurn(),
                    round2,
                    interactContext.getHistory(),
                    interactContext.isRegen(),
                    interactContext.getAuth(),
                    document.getDocName(),
                    interactContext.getQuestion(),
                    allSummary);
        }
        // Reached when k-means returns no chunks, for example for a document with no stored text.
        return Flux.just(Map.of(
                "answer", "can't generate summarize for empty document.",
                "stop", true));
    }

    /**
     * Translates either free text or a selected document chunk by chunk, streaming each chunk's
     * translation in order and ending with a single stop marker.
     */
    @Override
    public Flux<Map<String, Object>> getTranslation(SessionConfig sessionConfig, InteractContext interactContext) {
        var content = interactContext.getQuestion();
        // Without an explicitly chosen interaction type and without paths, the request is treated
        // as plain chat rather than translation, and input over 1500 words is rejected.
        if (!interactContext.getIsSpecifiedInteractType() &&
            (interactContext.getPathList() == null || interactContext.getPathList().isEmpty())) {
            if (TextUtil.wordNum(content) > 1500) {
                throw new ApplicationBaseException(ExceptionEnum.USER_INPUT_TOO_LONG);
            }
            content = this.truncateChunk(sessionConfig, interactContext.getQuestion(), interactContext, TemplateType.CHAT);
            return llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                TemplateType.CHAT,
                null,
                interactContext.isRegen(),
                interactContext.getAuth(),
                content);
        } else {
            if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
                var document = this.getSingleDocumentByPathList(interactContext.getPathList());
                // With a selected document, its stored content replaces the question as the text
                // to translate. With a chosen type and no path, the question itself is translated.
                content = this.documentService.getDocumentContentById(document.getId(), 60);
            }
        }
        if (content.isEmpty()) {
            return Flux.just(Map.of("answer", "can't generate summarize for empty document.", "stop", true));
        }
        // Language is detected from the content instead of the request, so the template language
        // follows the source text.
        interactContext.setLanguage(TextUtil.analyzeLanguage(content));
        var templateType = this.getTemplateType(interactContext, NON_ROUND, false);
        // Splits into pieces of about 500 units, preferring paragraph breaks, then line breaks,
        // then Chinese and Latin full stops as cut points.
        var chunks = TextUtil.splitText(content, 500, new String[]{"\n\n", "\n", "。", "."});
        Flux<Map<String, Object>> resultFlux = Flux.empty();
        for (var chunk : chunks) {
            // truncateChunk runs for every piece while the Flux is being assembled, before any
            // output. Each piece's stop markers are filtered out so that the client sees only the
            // final one.
            resultFlux = resultFlux.concatWith(this.llmService
                    .getStreamAnswer(
                        sessionConfig,
                        interactContext.getMultiTurn(),
                        templateType,
                        interactContext.getHistory(),
                        interactContext.isRegen(),
                        interactContext.getAuth(),
                        interactContext.getQuestion(),
                        this.truncateChunk(sessionConfig, chunk, interactContext, templateType))
                    .filter(result -> !Boolean.TRUE.equals(result.get("stop"))));
        }
        // concatWith subscribes to each piece's stream only after the previous one completes, so
        // translations arrive in document order.
        return resultFlux.concatWith(Flux.just(Map.of("stop", true)));
    }

    /**
     * Drafts a weekly report from the question, with up to six chunks from the selected documents
     * as context. Without documents the context is empty and the question must be at most 1500
     * words.
     */
    @Override
    public Flux<Map<String, Object>> getWeeklyWorkReport(SessionConfig sessionConfig,
                                                         InteractContext interactContext) {
        // check relevant document
        List<TextFeature> textFeature = new ArrayList<>();
        // Every path must resolve to a completed document, or getDocumentsByPathList throws before
        // any search runs.
        if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
            var documentsByPathList = getDocumentsByPathList(interactContext.getPathList());
            textFeature = this.documentService
                    .searchRelevantTextByDoc(
                            interactContext.getQuestion(),
                            documentsByPathList.stream().map(Document::getId).toList(),
                            null,
                            6);
        } else {
            if (TextUtil.wordNum(interactContext.getQuestion()) > 1500) {
                throw new ApplicationBaseException(ExceptionEnum.USER_INPUT_TOO_LONG);
            }
        }

        // get template
        TemplateType templateType = getTemplateType(interactContext, NON_ROUND, false);
        // build context chunks
        String context = textFeature.stream().map(TextFeature::getText).collect(Collectors.joining("\n"));
        // truncate
        context = this.truncateChunk(sessionConfig, context, interactContext, templateType);
        // answer
        return this.llmService.getStreamAnswer(sessionConfig,
                        interactContext.getMultiTurn(),
                        templateType,
                        interactContext.getHistory(),
                        interactContext.isRegen(),
                        interactContext.getAuth(),
                        interactContext.getQuestion(),
                        context);
    }

    /**
     * Uses up to six chunks from the selected documents as context for a single-step template.
     * When only the knowledge-base flag is set and no paths are given, no search runs and the
     * context is an empty string.
     */
    @Override
    public Flux<Map<String, Object>> getSelfEvaluationReport(SessionConfig sessionConfig, InteractContext interactContext) {
        // check relevant document
        List<TextFeature> textFeatures = new ArrayList<>();
        // The outer test passes when either the flag or paths are present, but only the inner path
        // test decides whether chunks are loaded.
        if (interactContext.getUseKnowledgeBase() || (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty())) {
            if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
                var idList = this.getDocumentsByPathList(interactContext.getPathList())
                        .stream()
                        .map(Document::getId)
                        .toList();
                textFeatures = this.documentService
                        .searchRelevantTextByDoc(
                                interactContext.getQuestion(),
                                idList,
                                null,
                                6);
            }
        }
        // get template
        TemplateType templateType = getTemplateType(interactContext, NON_ROUND, false);
        // build context chunks
        String context = textFeatures.stream().map(TextFeature::getText).collect(Collectors.joining("\n"));
        // truncate
        context = this.truncateChunk(sessionConfig, context, interactContext, templateType);
        // answer
        return this.llmService.getStreamAnswer(
                        sessionConfig,
                        interactContext.getMultiTurn(),
                        templateType,
                        interactContext.getHistory(),
                        interactContext.isRegen(),
                        interactContext.getAuth(),
                        interactContext.getQuestion(),
                        context);
    }

    /**
     * Same retrieval and single-step answer as getSelfEvaluationReport, using this interaction
     * type's own template.
     */
    @Override
    public Flux<Map<String, Object>> getProductProposalDocument(SessionConfig sessionConfig, InteractContext interactContext) {
        // check relevant document
        List<TextFeature> textFeatures = new ArrayList<>();
        if (interactContext.getUseKnowledgeBase() || (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty())) {
            if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
                var idList = this.getDocumentsByPathList(interactContext.getPathList())
                        .stream()
                        .map(Document::getId)
                        .toList();
                textFeatures = this.documentService
                        .searchRelevantTextByDoc(
                                interactContext.getQuestion(),
                                idList,
                                null,
                                6);
            }
        }
        // get template
        TemplateType templateType = getTemplateType(interactContext, NON_ROUND, false);
        // build context chunks
        String context = textFeatures.stream().map(TextFeature::getText).collect(Collectors.joining("\n"));
        // truncate
        context = this.truncateChunk(sessionConfig, context, interactContext, templateType);
        // answer
        return this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                templateType,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                interactContext.getQuestion(),
                context);
    }

    /**
     * Two-stage generation: round1 produces a full draft from the question and up to six retrieved
     * chunks, and round2 streams the final copy with that draft as its context.
     */
    @Override
    public Flux<Map<String, Object>> getBusinessCopy(SessionConfig sessionConfig, InteractContext interactContext) {
        // check relevant document
        List<TextFeature> textFeatures = new ArrayList<>();
        if (interactContext.getUseKnowledgeBase() || (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty())) {
            if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
                var idList = this.getDocumentsByPathList(interactContext.getPathList())
                        .stream()
                        .map(Document::getId)
                        .toList();
                textFeatures = this.documentService
                        .searchRelevantTextByDoc(
                                interactContext.getQuestion(),
                                idList,
                                null,
                                6);
            }
        }
        var context = textFeatures.stream().map(TextFeature::getText).collect(Collectors.joining("\n"));
        var round1 = this.getTemplateType(interactContext, ROUND1, false);
        var round2 = this.getTemplateType(interactContext, ROUND2, false);
        context = this.truncateChunk(sessionConfig, context, interactContext, round1);
        // Blocks until the whole draft exists, because round2 needs it as input.
        var answer = this.llmService.getFullAnswer(
                sessionConfig,
                round1,
                interactContext.isRegen(),
                interactContext.getAuth(),
                interactContext.getQuestion(),
                context);
        // The draft is trimmed against the round2 template. This call can shorten the question and
        // clear the history used by the streaming call below.
        answer = this.truncateChunk(sessionConfig, answer, interactContext, round2);
        return this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                round2,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                interactContext.getQuestion(),
                answer);
    }

    /**
     * Requires exactly one selected path. Six chunks are retrieved and sent as the only template
     * argument; the question shapes the search but is not passed to this template.
     */
    @Override
    public Flux<Map<String, Object>> getResumePolishing(SessionConfig sessionConfig, InteractContext interactContext) {
        var document = this.getSingleDocumentByPathList(interactContext.getPathList());
        // Re-sorting by chunk number puts the relevance-ranked chunks back into document order, so
        // the text reads as it does in the file.
        var textFeatures = this.documentService
                .searchRelevantTextByDoc(
                        interactContext.getQuestion(),
                        Collections.singletonList(document.getId()),
                        null,
                        6).stream()
                        .sorted(Comparator.comparingInt(TextFeature::getChunkNum))
                        .toList();
        var context = textFeatures.stream().map(TextFeature::getText).collect(Collectors.joining("\n"));
        var templateType = this.getTemplateType(interactContext, NON_ROUND, false);
        context = this.truncateChunk(sessionConfig, context, interactContext, templateType);
        return this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                templateType,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                context);
    }

    /**
     * Returns the raw search result, keyed as the document service groups it, so retrieval can be
     * inspected without calling the LLM.
     */
    @Override
    public Map<String, List<TextFeature>> getChunks(InteractRequest request, UserConfig userConfig) {
        return this.documentService
                .searchRelevantTextByExtensionAndDocHybridForTest(
                        request.getQuestion(),
                        request.getExtensions(),
                        request.getDocIds(),
                        userConfig.getThresholds(),
                        request.getTopK());
    }

    /**
     * Runs the hybrid chunk search with the caller's factor and topK and the user's thresholds,
     * again without generating an answer.
     */
    @Override
    public List<TextFeature> retrieval(TestDto request, UserConfig userConfig) {
        return this.documentService.hybridSearchForTest(
                request.getQuestion(),
                request.getFactor(),
                userConfig.getThresholds(),
                request.getTopK(),
                request.getDocIds());
    }

    @Override
    public List<Document> getDocs(TestDto request) {
        // The extra limit keeps the list within topK even if the inner ranking returns more.
        return this.getRelevantDocumentsHybridInner(
                        request.getQuestion(),
                        request.getTopK(),
                        request.getFactor(),
                        request.getThreshold(),
                        Collections.emptyList())
                .stream()
                .limit(request.getTopK())
                .toList();
    }

    @Override
    public List<TextFeature> getPages(TestDto request, UserConfig userConfig) {
        // Finds slide decks first; if any are found, the chunk search is limited to them. If none
        // are, it falls back to searching every ppt or pptx document.
        var idList = this.getRelevantDocumentsHybridInner(
                request.getQuestion(),
                request.getTopK(),
                request.getFactor(),
                request.getThreshold(),
                Arrays.asList("ppt", "pptx"))
                .stream()
                .map(Document::getId)
                .toList();
        // An empty id list together with the extension filter widens the search to every slide
        // deck; a non-empty id list already fixes the documents, so no extension filter is needed.
        var extensionFilter = idList.isEmpty() ?
                Arrays.asList("ppt", "pptx") :
                Collections.<String>emptyList();
        var textFeatures = this.documentService
                .searchRelevantTextByExtensionAndDocHybrid(
                        request.getQuestion(),
                        TextUtil.analyzeLanguage(request.getQuestion()),
                        extensionFilter,
                        idList,
                        userConfig.getThresholds(),
                        request.getTopK());
        // Keeps one chunk per document page, namely the first met in search order. LinkedHashMap
        // keeps that order, so with chunks from pages 3, 3 and 5 of one document the first page-3
        // chunk and the page-5 chunk are returned.
        Map<String, TextFeature> map = new LinkedHashMap<>();
        for (TextFeature item : textFeatures) {
            String key = item.getDocument().getId() + "|" + item.getPage();
            if (!map.containsKey(key)) {
                map.put(key, item);
            }
        }
        return map.values().stream().toList();
    }

    @Override
    public void addInterval(Long sessionId) {
        // Saves a marker sentence with no content. getLastConversation reads the newest such
        // marker and passes its creation time to the sentence query.
        this.sentenceRepository.save(SentencePo.builder()
                .sessionId(sessionId)
                .speaker(SentenceType.INTERVAL.name())
                .createTime(LocalDateTime.now())
                .build());
    }

    @Override
    public Map<String, String> bm25Info() throws IOException {
        // Returns the Lucene service's index information as given; IO failures are passed on to
        // the caller.
        return this.luceneService.getInfo();
    }

    /**
     * Same retrieval and single-step answer as getSelfEvaluationReport for the product
     * introduction template, with up to six chunks from the selected documents.
     */
    @Override
    public Flux<Map<String, Object>> getProductIntroduction(SessionConfig sessionConfig,
                                                            InteractContext interactContext) {
        // check relevant document
        List<TextFeature> textFeatures = new ArrayList<>();
        if (interactContext.getUseKnowledgeBase() || (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty())) {
            if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
                var idList = this.getDocumentsByPathList(interactContext.getPathList())
                        .stream()
                        .map(Document::getId)
                        .toList();
                textFeatures = this.documentService
                        .searchRelevantTextByDoc(
                                interactContext.getQuestion(),
                                idList,
                                null,
                                6);
            }
        }
        // get template
        var templateType = this.getTemplateType(interactContext, NON_ROUND, false);
        var context = textFeatures.stream().map(TextFeature::getText).collect(Collectors.joining("\n"));
        context = this.truncateChunk(sessionConfig, context, interactContext, templateType);
        return this.llmService.getStreamAnswer(
            sessionConfig,
            interactContext.getMultiTurn(),
            templateType,
            interactContext.getHistory(),
            interactContext.isRegen(),
            interactContext.getAuth(),
            interactContext.getQuestion(),
            context);
    }

    /**
     * Polishes free text or a selected document with the same branches, chunking and streaming as
     * getTranslation. The difference is that the language is not re-detected and a short template
     * variant can be chosen.
     */
    @Override
    public Flux<Map<String, Object>> getPolishingDocument(SessionConfig sessionConfig, InteractContext interactContext) {
        var content = interactContext.getQuestion();
        if (!interactContext.getIsSpecifiedInteractType() &&
            (interactContext.getPathList() == null || interactContext.getPathList().isEmpty())) {
            if (TextUtil.wordNum(content) > 1500) {
                throw new ApplicationBaseException(ExceptionEnum.USER_INPUT_TOO_LONG);
            }
            content = this.truncateChunk(sessionConfig, content, interactContext, TemplateType.CHAT);
            return llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                TemplateType.CHAT,
                null,
                interactContext.isRegen(),
                interactContext.getAuth(),
                content);
        } else {
            if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
                var document = this.getSingleDocumentByPathList(interactContext.getPathList());
                content = this.documentService.getDocumentContentById(document.getId(), 60);
            }
        }
        if (content.isEmpty()) {
            return Flux.just(Map.of("answer", "can't generate summarize for empty document.", "stop", true));
        }
        log.debug("document content is:{}", content);
        // The _SHORT template is used only when the type was chosen explicitly and no document is
        // selected, that is when the text to polish is the question itself.
        var isShort = interactContext.getIsSpecifiedInteractType()
                && (interactContext.getPathList() == null || interactContext.getPathList().isEmpty());
        var templateType = this.getTemplateType(interactContext, NON_ROUND, isShort);
        var chunks = TextUtil.splitText(content, 500, new String[]{"\n\n", "\n", "。", "."});
        Flux<Map<String, Object>> resultFlux = Flux.empty();
        for (var chunk : chunks) {
            resultFlux = resultFlux.concatWith(this.llmService
                    .getStreamAnswer(
                        sessionConfig,
                        interactContext.getMultiTurn(),
                        templateType,
                        interactContext.getHistory(),
                        interactContext.isRegen(),
                        interactContext.getAuth(),
                        interactContext.getQuestion(),
                        this.truncateChunk(sessionConfig, chunk, interactContext, templateType))
                    .filter(result -> !Boolean.TRUE.equals(result.get("stop"))));
        }
        return resultFlux.concatWith(Flux.just(Map.of("stop", true)));
    }

    /**
     * Rebuilds up to maxTurn question-answer pairs by walking sentences from newest to oldest
     * after the last interval marker, and returns them oldest first.
     */
    @Override
    public LinkedList<Pair<String, String>> getLastConversation(Long sessionId, Integer maxTurn) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("get last interval");
        LinkedList<Pair<String, String>> questionAnswerPairs = new LinkedList<>();
        // The newest interval marker bounds the read. If there is none, time is null and the query
        // receives null.
        var time = Optional.ofNullable(this.sentenceRepository
                        .findLatestSentenceOfInterval(sessionId, PageRequest.of(0, 1)))
                .flatMap(l -> l.stream().findFirst())
                .map(SentencePo::getCreateTime)
                .orElse(null);
        if (time != null) {
            log.debug("Get last interval at {}",
                    time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        stopWatch.stop();

        stopWatch.start("process sentence");
        // Sentences are fetched in pages of 10 and buffered here; a new page is requested only
        // when the buffer runs dry.
        Queue<SentencePo> queue = new LinkedList<>();
        int batch = 0;
        String status = "ANSWER";
        var answer = "";
        // The loop ends when the repository returns an empty page or when maxTurn pairs have been
        // collected. With maxTurn 0 it stops after the first sentence with an empty list.
        while (true) {
            if (queue.isEmpty()) {
                var sentencePoList = this.sentenceRepository
                        .findSentencesByLimit(sessionId, time, PageRequest.of(batch, 10));
                if (sentencePoList.isEmpty()) {
                    break;
                }
                log.debug("Find out {} sentences for batch:{}.", sentencePoList.size(), batch);
                // 按时间戳从近到远顺排列
                sentencePoList.sort((o1, o2) -> o2.getCreateTime().compareTo(o1.getCreateTime()));
                queue.addAll(sentencePoList);
                ++batch;
            }
            var sentencePo = queue.poll();
            // Two-state scan that starts by looking for an answer. The newest SYSTEM sentence
            // becomes the answer, and the next USER sentence completes the pair. In the answer
            // state USER sentences are skipped, and in the question state further SYSTEM sentences
            // are skipped.
            switch (status) {
                case "QUESTION" -> {
                    if (sentencePo.getSpeaker().equals(SentenceType.USER.name())) {
                        var question = sentencePo.getContent();
                        // Adding at the front reverses the newest-first scan. For SYSTEM a2, USER
                        // q2, SYSTEM a1, USER q1 the result is (q1, a1) then (q2, a2).
                        questionAnswerPairs.addFirst(Pair.create(question, answer));
                        status = "ANSWER";
                    }
                }
                case "ANSWER" -> {
                    if (sentencePo.getSpeaker().equals(SentenceType.SYSTEM.name())) {
                        answer = sentencePo.getContent();
                        status = "QUESTION";
                    }
                }
                default -> {
                }
            }
            if (questionAnswerPairs.size() == maxTurn) {
                break;
            }
        }
        return questionAnswerPairs;
    }

    /**
     * Builds one question-answer pair from the sentences of a round, grouped by speaker. Each
     * group's contents are concatenated in creation-time order.
     */
    private Pair<String, String> processOneRound(List<SentencePo> questionAndAnswer) {
        Map<String, List<SentencePo>> questionAndAnswerMap = questionAndAnswer.stream().collect(
                Collectors.groupingBy(
                        SentencePo::getSpeaker,
                        Collectors.mapping(sentence -> sentence, Collectors.toList())));
        // A USER_MODIFIED question takes precedence, so a rewritten question replaces what the
        // user typed.
        String question = questionAndAnswerMap.
                getOrDefault(SentenceType.USER_MODIFIED.name(), new ArrayList<>())
                .stream()
                .sorted(Comparator.comparing(SentencePo::getCreateTime))
                .map(SentencePo::getContent)
                .collect(Collectors.joining(""));
        // Falls back to the original USER sentences when no rewritten one exists. If neither
        // exists the question is an empty string.
        if (question.isEmpty()) {
            question = questionAndAnswerMap.
                    getOrDefault(SentenceType.USER.name(), new ArrayList<>())
                    .stream()
                    .sorted(Comparator.comparing(SentencePo::getCreateTime))
                    .map(SentencePo::getContent)
                    .collect(Collectors.joining(""));
        }
        String answer = questionAndAnswerMap.
                getOrDefault(SentenceType.SYSTEM.name(), new ArrayList<>())
                .stream()
                .sorted(Comparator.comparing(SentencePo::getCreateTime))
                .map(SentencePo::getContent)
                .collect(Collectors.joining(""));
        log.debug("add Q&A question: {}, answer: {}", question, answer);
        return Pair.create(question, answer);
    }

    @Override
    public Flux<Map<String, Object>> getRelevantDocuments(Session session, InteractContext interactContext) {
        // Plain content match with no threshold, extension filter or reranking. The result's count
        // and list are returned in one final map.
        var res = this.documentService
                .matchDocument(SearchDocumentInfo.builder().content(interactContext.getQuestion()).build());
        return Flux.just(Map.of("docNum", res.getDocNum(), "documentList", res.getDocuments(), "stop", Boolean.TRUE));
    }

    @Override
    public Flux<Map<String, Object>> getRelevantDocumentsHybrid(SessionConfig sessionConfig, String sentence,
                                                                int topK, float factor, float threshold) {
        // No extension filter, so every document type can match.
        List<Document> rankList = this.getRelevantDocumentsHybridInner(sentence, topK, factor, threshold, Collections.emptyList());
        return Flux.just(Map.of("docNum", rankList.size(), "documentList", rankList, "stop", Boolean.TRUE));
    }

    @Override
    @Transactional
    public Flux<Map<String, Object>> getRelevantChunks(SessionConfig sessionConfig, InteractContext interactContext) {
        // Fixed values: five slide decks, a factor of 0.5 and a threshold of 0.87. Chunks are then
        // searched the same way as in getPages.
        var idList = getRelevantDocumentsHybridInner(interactContext.getQuestion(), 5, 0.5f, 0.87f, Arrays.asList("ppt", "pptx"))
                .stream()
                .map(Document::getId)
                .toList();
        var extensionFilter = idList.isEmpty() ?
                Arrays.asList("ppt", "pptx") :
                Collections.<String>emptyList();
        var textFeatures = this.documentService
                .searchRelevantTextByExtensionAndDocHybrid(
                        interactContext.getQuestion(),
                        interactContext.getLanguage(),
                        extensionFilter,
                        idList,
                        sessionConfig.getThresholds(),
                        5);
        Map<String, TextFeature> map = new LinkedHashMap<>();
        for (TextFeature item : textFeatures) {
            String key = item.getDocument().getId() + "|" + item.getPage();
            if (!map.containsKey(key)) {
                map.put(key, item);
            }
        }
        textFeatures = map.values().stream().toList();
        log.debug("getRelevantChunks: " + JSON.toJSONString(textFeatures));
        // 没有命中，这个问题不属于知识库
        if (textFeatures.isEmpty()) {
            // No page-level hit means the question falls outside the knowledge base, so the
            // request fails instead of streaming an empty list.
            throw new ApplicationBaseException(ExceptionEnum.NO_CHUNK_SEARCHED_OUT);
        }
        return Flux.just(Map.of("chunkNum", textFeatures.size(), "chunkList", textFeatures, "stop", Boolean.TRUE));
    }

    /**
     * Combines a content search and a document-name search over the same escaped sentence and the
     * same extension filter, then reranks the union with factor and keeps the topK best.
     */
    private List<Document> getRelevantDocumentsHybridInner(String sentence, int topK, float factor, float threshold,
                                                           List<String> extensionList) {
        //docName支持特殊字符搜索
        sentence = FormatUtil.escapeSymbols(sentence);
        // Only the content search gets the threshold; the document-name search below has none.
        var chunkRes = this.documentService
                .matchDocument(SearchDocumentInfo
                        .builder()
                        .content(sentence)
                        .threshold(threshold)
                        .extensionList(extensionList)
                        .build()
                );
        var docNameRes = this.documentService
                .matchDocName(SearchDocumentInfo
                        .builder()
                        .content(sentence)
                        .extensionList(extensionList)
                        .build()
                );
        // Both result lists are merged and scored against the escaped sentence, weighted by
        // factor. topK is applied to the reranked order, not to either input list.
        return this.luceneService.getRelativeScoreReRankForDocName(
                sentence,
                chunkRes.getDocuments(),
                docNameRes.getDocuments(),
                factor).stream().limit(topK).toList();
    }

    /**
     * Summarises one email document: up to 15 chunks are summarised in groups by round1 full
     * answers, the results are joined with newlines, and round2 is streamed with the summary first
     * and the question second.
     */
    @Override
    public Flux<Map<String, Object>> getEmailSummary(SessionConfig sessionConfig,
                                                     InteractContext interactContext) {
        var document = this.getSingleDocumentByPathList(interactContext.getPathList());
        var textFeatureList = this.documentService
                .searchRelevantTextByDoc(
                        interactContext.getQuestion(),
                        Collections.singletonList(document.getId()),
                        null,
                        15 /* topK */);

        var round1 = this.getTemplateType(interactContext, ROUND1, false);
        var round2 = this.getTemplateType(interactContext, ROUND2, false);
        // Group size works as in summaryForSingleDocument. An empty search result yields an empty
        // summary rather than an error.
        var size = TextUtil.processedChunkNumEveryRound(textFeatureList.size());
        var summary = IntStream.range(0, textFeatureList.size())
                .filter(i -> i % size == 0)
                .mapToObj(i -> textFeatureList.subList(i, Math.min(i + size, textFeatureList.size())))
                .map(subList -> subList
                        .stream()
                        .map(TextFeature::getText)
                        .collect(Collectors.joining("\n")))
                .map(item -> this.llmService.getFullAnswer(
                        sessionConfig,
                        round1,
                        interactContext.isRegen(),
                        interactContext.getAuth(),
                        this.truncateChunk(sessionConfig, item, interactContext, round1)))
                .collect(Collectors.joining("\n"));
        // Trimmed against round2, which can also shorten the question and drop the history used
        // below.
        summary = this.truncateChunk(sessionConfig, summary, interactContext, round2);
        return this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                round2,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                summary,
                interactContext.getQuestion());
    }

    /**
     * Summarises a meeting from one selected document, up to nine chunks, or from text pasted into
     * the question. Pasted text must be between 100 and 1500 words.
     */
    @Override
    public Flux<Map<String, Object>> getMeetingSummary(SessionConfig sessionConfig,
                                                       InteractContext interactContext) {
        List<TextFeature> textFeatureList;
        if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
            var document = this.getSingleDocumentByPathList(interactContext.getPathList());
            textFeatureList = this.documentService
                    .searchRelevantTextByDoc(
                            interactContext.getQuestion(),
                            Collections.singletonList(document.getId()),
                            null,
                            9 /* topK */);
        } else {
            // Both word limits are checked before splitting, so an out-of-range paste fails with
            // USER_INPUT_TOO_LONG or USER_INPUT_TOO_SHORT and no LLM call is made.
            if (TextUtil.wordNum(interactContext.getQuestion()) > 1500) {
                throw new ApplicationBaseException(ExceptionEnum.USER_INPUT_TOO_LONG);
            }
            if (TextUtil.wordNum(interactContext.getQuestion()) < 100) {
                throw new ApplicationBaseException(ExceptionEnum.USER_INPUT_TOO_SHORT);
            }
            // Pasted text is cut into pieces of about 200 units and wrapped as text features
            // without a document, so it takes the same grouping path as retrieved chunks.
            var chunks = TextUtil.splitText(interactContext.getQuestion(), 200,
                new String[]{"\n\n", "\n", "。", "."});
            textFeatureList = chunks
                    .stream().map(e -> TextFeature.builder().text(e).build())
                    .toList();
        }

        var round1 = this.getTemplateType(interactContext, ROUND1, false);
        var round2 = this.getTemplateType(interactContext, ROUND2, false);
        var size = TextUtil.processedChunkNumEveryRound(textFeatureList.size());
        // Each group becomes one round1 full answer, and the answers are joined by newlines before
        // round2.
        var summary = IntStream.range(0, textFeatureList.size())
                .filter(i -> i % size == 0)
                .mapToObj(i -> textFeatureList.subList(i, Math.min(i + size, textFeatureList.size())))
                .map(subList -> subList
                        .stream()
                        .map(TextFeature::getText)
                        .collect(Collectors.joining("\n")))
                .map(item -> this.llmService.getFullAnswer(
                        sessionConfig,
                        round1,
                        interactContext.isRegen(),
                        interactContext.getAuth(),
                        this.truncateChunk(sessionConfig, item, interactContext, round1)))
                .collect(Collectors.joining("\n"));
        return this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                round2,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                interactContext.getQuestion(),
                summary);
    }

    /**
     * Drafts a meeting invitation from one email document. The subject and mail list come from the
     * stored properties of its first text record; the body is an email summary passed through a
     * final invitation template.
     */
    @Override
    public Flux<Map<String, Object>> getMeetingInvitation(SessionConfig sessionConfig, InteractContext interactContext) {
        var document = this.getSingleDocumentByPathList(interactContext.getPathList());
        // An empty record list makes get(0) throw IndexOutOfBoundsException before the property
        // check.
        var textMessagePo = this.textRepository.getByDocumentId(document.getId()).get(0);
        var params = TextFeatureAssembler.assembleTextFeatureEntityFromPersist(textMessagePo).getProperties();
        // Both keys are required; the check runs before any search or LLM call.
        if (!params.containsKey("subject") || !params.containsKey("mail_list")) {
            throw new ApplicationBaseException(ExceptionEnum.NO_PROPERTIES_FOUND);
        }
        var templateType = this.getTemplateType(interactContext, NON_ROUND, false);
        var metadata = Flux.just(Map.of("subject", params.get("subject"), "mail_list", params.get("mail_list")));
        var textFeatureList = this.documentService
                .searchRelevantTextByDoc(
                        interactContext.getQuestion(),
                        Collections.singletonList(document.getId()),
                        null,
                        15 /* topK */);
        // A context that exists only to select the email-summary round templates in the caller's
        // language. The truncation calls below still use the caller's context.
        var subInteractContext = InteractContext
                .builder()
                .language(interactContext.getLanguage())
                .interactType(InteractType.EMAIL_SUMMARY_GENERATION)
                .build();
        var round1 = this.getTemplateType(subInteractContext, ROUND1, false);
        var round2 = this.getTemplateType(subInteractContext, ROUND2, false);
        var size = TextUtil.processedChunkNumEveryRound(textFeatureList.size());
        var summary = IntStream.range(0, textFeatureList.size())
                .filter(i -> i % size == 0)
                .mapToObj(i -> textFeatureList.subList(i, Math.min(i + size, textFeatureList.size())))
                .map(subList -> subList
                        .stream()
                        .map(TextFeature::getText)
                        .collect(Collectors.joining("\n")))
                .map(item -> this.llmService.getFullAnswer(
                        sessionConfig,
                        round1,
                        interactContext.isRegen(),
                        interactContext.getAuth(),
                        this.truncateChunk(sessionConfig, item, interactContext, round1)))
                .collect(Collectors.joining("\n"));
        summary = this.truncateChunk(sessionConfig, summary, interactContext, round2);
        // The email summary is produced by a blocking full answer and then becomes the context of
        // the invitation template.
        var context = this.llmService.getFullAnswer(
                sessionConfig,
                round2,
                interactContext.isRegen(),
                interactContext.getAuth(),
                summary,
                interactContext.getQuestion());
        context = this.truncateChunk(sessionConfig, context, interactContext, templateType);
        // The subject and mail list map is merged with the streamed invitation text, so clients
        // receive the metadata in the same stream.
        return Flux.merge(metadata, this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                templateType,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                context,
                interactContext.getQuestion()));
    }

    /**
     * Same retrieval and single-step answer as getSelfEvaluationReport, but the context goes into
     * the template before the question.
     */
    @Override
    public Flux<Map<String, Object>> getProjectStatus(SessionConfig sessionConfig, InteractContext interactContext) {
        // check relevant document
        List<TextFeature> textFeatures = new ArrayList<>();
        if (interactContext.getUseKnowledgeBase() || (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty())) {
            if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
                var idList = this.getDocumentsByPathList(interactContext.getPathList())
                        .stream()
                        .map(Document::getId)
                        .toList();
                textFeatures = this.documentService
                        .searchRelevantTextByDoc(
                                interactContext.getQuestion(),
                                idList,
                                null,
                                6);
            }
        }
        // get template
        var templateType = this.getTemplateType(interactContext, NON_ROUND, false);
        var context = textFeatures.stream().map(TextFeature::getText).collect(Collectors.joining("\n"));
        context = this.truncateChunk(sessionConfig, context, interactContext, templateType);
        return this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                templateType,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                context,
                interactContext.getQuestion());
    }

    @Override
    public Conversation getInteractHistoryBySessionId(Long sessionId) {
        // An unknown session id fails with SESSION_NOT_FOUND before the sentences are loaded.
        var sessionPo = this.sessionRepository.findById(sessionId).orElse(null);
        if (sessionPo == null) {
            throw new ApplicationBaseException(ExceptionEnum.SESSION_NOT_FOUND);
        }
        var sentencePoList = this.sentenceRepository.getBySessionId(sessionId);
        Session session = SessionAssembler.assembleSessionEntityFromPersist(sessionPo);
        // Each stored speaker string must be a SentenceType name; valueOf throws for any other. A
        // null list from the repository yields a null sentence list.
        List<Sentence> sentenceList = Optional
                .ofNullable(sentencePoList).map(list -> list.stream().map(
                                item -> Sentence.builder()
                                        .content(item.getContent())
                                        .type(SentenceType.valueOf(item.getSpeaker()))
                                        .regen(item.isRegen())
                                        .time(item.getCreateTime())
                                        .build())
                        .toList())
                .orElse(null);
        return Conversation.builder().session(session).sentenceList(sentenceList).build();
    }

    @Override
    public InteractContext getInteractTypeByQuestion(InteractContext interactContext) {
        // Classifies intent and detects language. When the caller already set a type, only the
        // language changes and the candidate list stays empty.
        var response = this.llmService.getIntent(interactContext.getQuestion());
        var type = interactContext.getInteractType();
        interactContext.setPotentialTypeList(new HashSet<>());
        if (type == null) {
            var topN = response.getTopN();
            String maxKey = topN.entrySet().stream()
                    .max(Comparator.comparing(Map.Entry::getValue))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            type = InteractType.getInteractTypeByString(maxKey);
            if (interactContext.getPathList() != null && !interactContext.getPathList().isEmpty()) {
                // With selected documents, device and meeting intents, and any intent when history
                // exists, become GENERAL_GENERATION.
                if (type.category == InteractType.Category.DEVICE ||
                    type.category == InteractType.Category.MEETING ||
                        (interactContext.getHistory() != null && !interactContext.getHistory().isEmpty())) {
                    type = InteractType.GENERAL_GENERATION;
                }
            } else if (interactContext.getHistory() != null && !interactContext.getHistory().isEmpty()) {
                // Without documents but with history, every type that isNeedTransformed accepts
                // becomes GENERAL_GENERATION. Search, image, meeting, device, app, service and PPT
                // types keep their type.
                if (this.isNeedTransformed(type)) {
                    type = InteractType.GENERAL_GENERATION;
                }
            }
            // These four types are never kept by intent detection; each becomes
            // GENERAL_GENERATION. A caller can still select them explicitly.
            if (type == InteractType.BUSINESS_COPY_GENERATION ||
                type == InteractType.RESUME_POLISHING ||
                type == InteractType.PROJECT_STATUS_SUMMARY_GENERATION ||
                type == InteractType.SELF_EVALUATION_REPORT_GENERATION) {
                type = InteractType.GENERAL_GENERATION;
            }
            // 原intent N小于0.95 说明有2个以上的候选，添加到potentialList中
            if (topN.get(maxKey)<=0.95f) {
                // Candidates are offered when the top score is 0.95 or lower. For scores 0.6, 0.3
                // and 0.1 the top score 0.6 qualifies; at 0.96 the list stays empty.
                var potentialList = new LinkedHashSet<InteractType>();
                // 如果原intent与最大intent一致，则列出全部N个候选intent
                if (type.name().equalsIgnoreCase(maxKey)) {
                    // The type was not rewritten, so every scored intent is offered in the map's
                    // key order.
                    log.debug("no change about the original intent");
                    potentialList.addAll(topN.keySet()
                            .stream()
                            .map(InteractType::getInteractTypeByString)
                            .toList());
                } else { // 类型被改写时，列出改写后的类型加前2个候选intent
                    // The type was rewritten. It is listed first, and its key is removed from topN
                    // because the keys are lower-case identity names.
                    log.debug("change about the original intent");
                    potentialList.add(type);
                    topN.remove(type.identityName.toLowerCase());
                    log.debug("get {} item", topN.size());
                    potentialList.addAll(response.getTopN()
                            .entrySet()
                            .stream()
                            .sorted(Map.Entry.<String, Float>comparingByValue(Comparator.reverseOrder())) // 降序排序
                            .limit(2)
                            .map(Map.Entry::getKey)
                            .map(InteractType::getInteractTypeByString)
                            .toList());
                }
                interactContext.setPotentialTypeList(potentialList);
            }
        }
        log.debug("Final interact type is: {}", type);
        interactContext.setInteractType(type);
        // The language always comes from the intent response, even when the caller fixed the type.
        interactContext.setLanguage(LanguageType.getLanguageTypeByString(response.getLanguage()));
        return interactContext;
    }

    @Override
    public void saveSentence(Session session,
                             String answer,
                             SentenceType speaker,
                             InteractType type,
                             String uuid,
                             boolean regen) {
        // Saves the text in rows of at most 30000 characters, all sharing one creation time. For
        // 65000 characters the limit is (65000 + 29999) / 30000 = 3, giving rows of 30000, 30000
        // and 5000. An empty answer saves nothing.
        final var chunkSize = 30000;
        LocalDateTime now = LocalDateTime.now();
        IntStream.iterate(0, i -> i + chunkSize)
                .limit((answer.length() + chunkSize - 1) / chunkSize)
                .mapToObj(i -> answer.substring(i, Math.min(i + chunkSize, answer.length())))
                .forEach(chunk -> this.sentenceRepository.save(SentencePo.builder()
                    .sessionId(session.getId())
                    .content(chunk)
                    .speaker(speaker.name())
                    .regen(regen)
                    .interactType(type.name())
                    .uuid(uuid)
                    .createTime(now)
                    .build()));
    }

    @Override
    public Flux<Map<String, Object>> getRelevantPictures(SessionConfig sessionConfig, String question) {
        // The picture threshold comes from the session's thresholds map under
        // "user.picture.threshold", with no filter.
        var res = this.documentService
                .matchPicture(SearchDocumentInfo
                    .builder()
                    .content(question)
                    .threshold(sessionConfig.getThresholds().get("user.picture.threshold"))
                    .filter(null)
                    .build()
                );
        return Flux.just(Map.of("docNum", res.getDocNum(), "documentList", res.getDocuments(), "stop", Boolean.TRUE));
    }

    @Override
    public Flux<Map<String, Object>> getPicture(String question) {
        // Same picture match as getRelevantPictures but with a fixed threshold in place of the
        // session setting.
        var res = this.documentService
                .matchPicture(SearchDocumentInfo
                        .builder()
                        .content(question)
                        .threshold(0.28f)
                        .filter(null)
                        .build()
                );
        return Flux.just(Map.of("docNum", res.getDocNum(), "documentList", res.getDocuments(), "stop", Boolean.TRUE));
    }

    @Override
    public Flux<Map<String, Object>> getAnswerForService(SessionConfig sessionConfig, InteractContext interactContext) {
        // Two steps: a title search returns up to 100 candidate ids, then an embedding search
        // picks one id among them. The id string must parse as a long, or parseLong throws
        // NumberFormatException.
        var idList = this.getDocumentIdListByBm25(interactContext.getQuestion());
        Long documentId = Long.parseLong(this.getDocumentIdByBm25Result(idList, interactContext.getQuestion()));
        ServiceAssistantDocumentPo serviceAssistantDocumentPo = this.saDocumentRepository.findById(documentId)
                .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.SERVICE_DOCUMENT_NOT_EXIST));
        var content = serviceAssistantDocumentPo.getContent();
        var templateType = this.getTemplateType(interactContext, NON_ROUND, false);
        var answer = this.llmService.getStreamAnswer(
                sessionConfig,
                interactContext.getMultiTurn(),
                templateType,
                interactContext.getHistory(),
                interactContext.isRegen(),
                interactContext.getAuth(),
                interactContext.getQuestion(),
                content);
        // The document's sequence number is emitted before the answer as "referenceId" only when
        // it is non-empty.
        if (StringUtils.hasLength(serviceAssistantDocumentPo.getSequenceNumber())) {
            answer = answer.startWith(Flux.just(Map.of("referenceId", serviceAssistantDocumentPo.getSequenceNumber())));
        }
        return answer;
    }

    @Override
    public Flux<Map<String, Object>> getAnswerForApp(InteractType interactType) {
        // The app type is ignored; the reply is only a stop marker.
        return Flux.just(Map.of("stop", true));
    }

    /**
     * Embeds the question with the LLM service and lets the Lucene service choose one id among the
     * candidates by vector similarity.
     */
    private String getDocumentIdByBm25Result(List<String> idList, String question) {
        var vectorList = this.llmService.getSentenceEmbedding(question);
        return this.luceneService.getIdByVectorSearchForSvcAssis(vectorList, idList);
    }

    /**
     * Title search over the service-assistant index, capped at 100 ids.
     */
    private List<String> getDocumentIdListByBm25(String question) {
        return this.luceneService.getIdByTitleSearchForSvcAssis(question, 100);
    }

    /**
     * Resolves exactly one path to a document whose processing has finished. It throws
     * ONLY_ONE_DOCUMENT for a null list or any size other than 1, FILE_NOT_FOUND for an unknown
     * path, and FILE_NOT_COMPLETED for a document in any other status.
     */
    private Document getSingleDocumentByPathList(List<String> pathList) {
        if (pathList != null && pathList.size() == 1) {
            var document = this.documentService.getDocumentByPath(Path.of(pathList.get(0)));
            document = Optional.ofNullable(document)
                    .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.FILE_NOT_FOUND));
            return Optional.ofNullable(document)
                    .filter(doc -> doc.getStatus() == TaskStatus.COMPLETED)
                    .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.FILE_NOT_COMPLETED));
        } else {
            throw new ApplicationBaseException(ExceptionEnum.ONLY_ONE_DOCUMENT);
        }
    }

    /**
     * Resolves every path in order. The first unknown or unfinished document aborts the whole
     * call, and an empty list returns an empty list.
     */
    private List<Document> getDocumentsByPathList(List<String> pathList) {
        if (pathList == null) {
            throw new ApplicationBaseException(ExceptionEnum.FILE_NOT_FOUND);
        }
        List<Document> documents = new ArrayList<>();
        for (var path : pathList) {
            var document = Optional.ofNullable(this.documentService.getDocumentByPath(Path.of(path)))
                    .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.FILE_NOT_FOUND));
            if (document.getStatus() != TaskStatus.COMPLETED) {
                throw new ApplicationBaseException(ExceptionEnum.FILE_NOT_COMPLETED);
            }
            documents.add(document);
        }
        return documents;
    }

    /**
     * Fits a chunk into the token budget. It counts tokens for the full prompt and repeatedly
     * removes as many characters as the excess token count, first from the chunk end and then from
     * the question end. The trimmed chunk is returned; the trimmed question and a null history are
     * stored on the context.
     */
    private String truncateChunk(SessionConfig sessionConfig,
                                 String chunk,
                                 InteractContext interactContext,
                                 TemplateType templateType) {
        // get full prompt from template
        var template = TemplateUtil.getPromptTemplateByType(templateType);
        var hotTemplate = TemplateUtil.getPromptTemplateByType(interactContext.getMultiTurn());
        // Builds the full prompt: MessageFormat puts the chunk into {0} and the question into {1}
        // of the type template, and the result fills ${question} of the multi-turn template, so
        // the count covers the whole prompt.
        String prompt = hotTemplate.replace("${question}",MessageFormat.format(
                        template,
                        chunk,
                        interactContext.getQuestion()));

        // get token count
        var tokenCount = this.llmService.getTokenCount(prompt);
        StringBuilder chunkBuilder = new StringBuilder(chunk);

        // truncate
        if (tokenCount > sessionConfig.getMaxToken()) {
            StringBuilder questionBuilder = new StringBuilder(interactContext.getQuestion());
            while (tokenCount > sessionConfig.getMaxToken()) {
                // Characters are removed in the same number as excess tokens. For example, with a
                // limit of 4000, a count of 4300 and a 5000-character chunk, the chunk drops to
                // 4700 characters and the prompt is counted again.
                int minus = tokenCount - sessionConfig.getMaxToken();
                if (chunkBuilder.length() >= minus) {
                    chunkBuilder.setLength(chunkBuilder.length() - minus);
                } else {
                    // When the excess exceeds the chunk length, the chunk is emptied and the
                    // question is shortened by the full excess, never below zero characters.
                    chunkBuilder.setLength(0);
                    questionBuilder.setLength(Math.max(0, questionBuilder.length() - minus));
                }
                prompt = hotTemplate.replace("${question}", MessageFormat.format(
                        template,
                        chunkBuilder.toString(),
                        questionBuilder.toString()));
                tokenCount = this.llmService.getTokenCount(prompt);
                log.info("-----------------truncated token count-----" + tokenCount);
            }
            // Only runs when trimming happened. Callers then read the shortened question and the
            // null history from the context, which is why each call comes before their LLM call.
            interactContext.setQuestion(questionBuilder.toString());
            interactContext.setHistory(null);
        }

        // return
        return chunkBuilder.toString();
    }

    /**
     * True for types that, when history exists, are rewritten to GENERAL_GENERATION in
     * getInteractTypeByQuestion. False for image, search, PPT and the meeting, device, app and
     * service categories.
     */
    private boolean isNeedTransformed(InteractType type) {
        return type != InteractType.TEXT_TO_IMAGE &&
                type.category != InteractType.Category.MEETING &&
                type.category != InteractType.Category.DEVICE &&
                type.category != InteractType.Category.APP &&
                type.category != InteractType.Category.SERVICE &&
                type != InteractType.DOCUMENT_SEARCH &&
                type != InteractType.KEY_PAGE_SEARCH &&
                type != InteractType.IMAGE_SEARCH &&
                type != InteractType.PPT_GENERATION;
    }

    /**
     * Rewrites the question using only the last question in the history, framed by the
     * cold-question template. The REWRITE answer replaces the question, which is then saved as a
     * USER_MODIFIED sentence; processOneRound prefers such sentences.
     */
    private void reWriteQuestion(SessionConfig sessionConfig, InteractContext interactContext) {
        var coldTemplate = TemplateUtil.getPromptTemplateByType(TemplateType.BASE_COLD_QUESTION);
        var historyListWithPrompt = new StringBuilder();
        // get last user q and a
        var last = interactContext.getHistory().getLast();
        // Only the question half of the last history pair is used; its answer is not included.
        historyListWithPrompt.append(MessageFormat.format(coldTemplate, last.getFirst()));
        interactContext.setQuestion(
                this.llmService.getFullAnswer(sessionConfig, TemplateType.REWRITE,
                        interactContext.isRegen(), interactContext.getAuth(),
                        historyListWithPrompt.toString(), interactContext.getQuestion()));
        log.info("----------rewrite question----" + interactContext.getQuestion());

        // save
        this.saveSentence(interactContext.getSession(), interactContext.getQuestion(), SentenceType.USER_MODIFIED,
                interactContext.getInteractType(), interactContext.getUuid(), interactContext.isRegen());
    }

    /**
     * Builds the enum name by concatenation. For GENERAL_GENERATION, ROUND1 and CN this gives
     * GENERAL_GENERATION_ROUND1_PROMPT_TEMPLATE_CN, and with isShort _SHORT comes before the round
     * piece. valueOf throws IllegalArgumentException when no constant has that name.
     */
    private TemplateType getTemplateType(InteractContext interactContext, String round, boolean isShort) {
        return TemplateType.valueOf(interactContext.getInteractType().name()
                + (isShort ? SHORT : "") + round + interactContext.getLanguage().name());
    }

    /**
     * Set the value of llmService.
     *
     * @param llmService the value of llmService
     */
    public void setLlmService(final ILlmService llmService) {
        // Overwrites the field-injected collaborator so an instance can be wired by hand; like
        // each setter below, it does not check for null.
        this.llmService = llmService;
    }

    /**
     * Set the value of documentService.
     *
     * @param documentService the value of documentService
     */
    public void setDocumentService(final IDocumentService documentService) {
        this.documentService = documentService;
    }

    /**
     * Set the value of saDocumentRepository.
     *
     * @param saDocumentRepository the value of saDocumentRepository
     */
    public void setSaDocumentRepository(final ServiceAssistantDocumentRepository saDocumentRepository) {
        this.saDocumentRepository = saDocumentRepository;
    }

    /**
     * Set the value of sessionRepository.
     *
     * @param sessionRepository the value of sessionRepository
     */
    public void setSessionRepository(final SessionRepository sessionRepository) {
        this.sessionRepository = sessionRepository;
    }


    /**
     * Set the value of sentenceRepository.
     *
     * @param sentenceRepository the value of sentenceRepository
     */
    public void setSentenceRepository(final SentenceRepository sentenceRepository) {
        this.sentenceRepository = sentenceRepository;
    }

    /**
     * Set the value of maxPartLength.
     *
     * @param maxPartLength the value of maxPartLength
     */
    public void setMaxPartLength(final Integer maxPartLength) {
        this.maxPartLength = maxPartLength;
    }

    /**
     * Set the value of maxLineLength.
     *
     * @param maxLineLength the value of maxLineLength
     */
    public void setMaxLineLength(final Integer maxLineLength) {
        this.maxLineLength = maxLineLength;
    }

    /**
     * Set the value of textRepository.
     *
     * @param textRepository the value of textRepository
     */
    public void setTextRepository(final TextRepository textRepository) {
        this.textRepository = textRepository;
    }

    /**
     * Set the value of luceneService.
     *
     * @param luceneService the value of luceneService
     */
    public void setLuceneService(final ILuceneService luceneService) {
        this.luceneService = luceneService;
    }
}
