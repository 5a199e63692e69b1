/*
 * Keeps every collection in one map as an IndexWriter paired with a near-real-time
 * SearcherManager. The map is filled at startup with the fixed indexes and each existing directory
 * whose name starts with _, and createCollection adds to it later. Every change runs through
 * write, which commits and refreshes the searchers so that the next search sees it. Every query
 * runs through search, which acquires searchers from the named indexes, joins their readers in one
 * MultiReader and releases them afterwards. One CJK analyzer serves both indexing and query
 * analysis, and filter values are lowercased the same way on both sides.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.github.windpapi4j.InitializationFailedException;
import com.github.windpapi4j.WinAPICallFailedException;
import com.lenovo.research.cv.lgpt.sc.application.api.ILuceneService;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ServiceAssistantDocument;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SystemReadyEvent;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextFeature;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.VectorDbResult;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.FeatureVectorPo;
import com.lenovo.research.cv.lgpt.sc.application.util.DateUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.EncryptingFormatUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.FormatUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.LuceneUtil;
import jakarta.annotation.PreDestroy;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FileEncryptingDirectory;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The Lucene store: one encrypted index directory per collection under {@code <data.home>/lucene}.
 * Chunks go into rolling collections named after their creation time (names start with "_"); the
 * pictures, the document names and the service-assistant titles have fixed indexes of their own.
 * Vectors are compared by cosine, and thresholds apply to the raw cosine; text is ranked with BM25.
 * Methods that pick the insert collection synchronize on this bean, as LuceneTask does.
 */
@Service
public class LuceneService implements ILuceneService {
    private static final Logger log = LoggerFactory.getLogger(LuceneService.class);

    /**
     * The names of the three fixed indexes; none starts with _, so getAllCollection leaves them
     * out.
     */
    private static final String PICTURE = "picture";
    private static final String DOC_NAME = "doc_name";
    private static final String SVC_ASSIS = "svc_assis";
    /**
     * Field names shared by every index; ID holds the entity id as an untokenised string and keys
     * every update and deletion.
     */
    private static final String ID = "id";
    private static final String TEXT = "text";
    private static final String VECTOR = "vector";
    private static final String DOC_NAME_FIELD = "docName";
    private static final String TITLE = "title";
    private static final String EXTENSION = "extension";
    /**
     * Upper bound of vector hits when the caller gives no topK.
     */
    private static final int MAX_HITS = 1000;

    private final Path root;
    private final ApplicationEventPublisher publisher;
    /**
     * Handed to every FileEncryptingDirectory this service opens, so all indexes use the key it
     * supplies.
     */
    private final FileEncryptingDirectory.KeySupplier keySupplier;
    /**
     * Used by every IndexWriter and by terms, so query words are split the same way as indexed
     * text.
     */
    private final Analyzer analyzer = new CJKAnalyzer();
    /**
     * Maps a collection name to its open index; it is concurrent so lookups need no lock, while
     * after construction all opening and reopening happen under this bean's monitor.
     */
    private final Map<String, LuceneIndex> indexes = new ConcurrentHashMap<>();
    /**
     * The cached target for new chunks, read and written only under this bean's monitor; while it
     * is null, getCollectionToBeInserted searches for a target.
     */
    private String insertingCollection;

    /**
     * A writer and the near-real-time searcher manager built on it; searches see the writer's
     * state as of the last refresh.
     */
    private record LuceneIndex(IndexWriter writer, SearcherManager searchers) {
    }

    /**
     * Opens the fixed indexes first, then each existing _ directory that LuceneUtil.hasFile
     * accepts; any IO failure stops the bean from being created.
     */
    public LuceneService(@Value("${data.home}") String dataHome, ApplicationEventPublisher publisher)
            throws IOException, InitializationFailedException, WinAPICallFailedException {
        this.root = Paths.get(dataHome, "lucene");
        this.publisher = publisher;
        this.keySupplier = new EncryptingFormatUtil();
        Files.createDirectories(root);
        for (String fixed : List.of(PICTURE, DOC_NAME, SVC_ASSIS)) {
            open(fixed);
        }
        // The glob _* matches only rolling collection directories, so the fixed index directories
        // are not opened twice.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(root, "_*")) {
            for (Path dir : dirs) {
                if (LuceneUtil.hasFile(dir.toString())) {
                    open(dir.getFileName().toString());
                }
            }
        }
        log.info("Lucene store opened at {} with collections {}", root, indexes.keySet());
    }

    @EventListener(ApplicationReadyEvent.class)
    public void publishReady() {
        // Signals, once the application is up, that the Lucene side is ready.
        publisher.publishEvent(new SystemReadyEvent(this).setLuceneReady(true));
    }

    @PreDestroy
    public void close() {
        // Each searcher manager is closed before its writer, and a failure on one index is only
        // logged, so the remaining indexes still close.
        for (LuceneIndex index : indexes.values()) {
            try {
                index.searchers().close();
                index.writer().close();
            } catch (IOException e) {
                log.error("Closing an index failed", e);
            }
        }
        indexes.clear();
    }

    private LuceneIndex open(String name) throws IOException {
        Path dir = root.resolve(name);
        Files.createDirectories(dir);
        // CREATE_OR_APPEND reuses an index already in the directory and creates a new one
        // otherwise.
        IndexWriterConfig config = new IndexWriterConfig(analyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        IndexWriter writer = new IndexWriter(new FileEncryptingDirectory(FSDirectory.open(dir), keySupplier), config);
        // Committing at once writes a commit point even for an empty index, so the directory holds
        // index files from the start.
        writer.commit();
        // A null factory makes the manager use its default searcher factory.
        LuceneIndex index = new LuceneIndex(writer, new SearcherManager(writer, null));
        // Overwrites any entry of the same name, which is how index swaps in a reopened writer.
        indexes.put(name, index);
        return index;
    }

    /**
     * The index of that name, opened again if an interrupted write closed its writer.
     */
    private synchronized LuceneIndex index(String name) throws IOException {
        // An unknown name gives null, which write, search and getCollectionSize treat as nothing
        // to do.
        LuceneIndex index = indexes.get(name);
        if (index != null && !index.writer().isOpen()) {
            // The old manager holds readers from the closed writer, so it is closed before a new
            // writer takes the directory.
            index.searchers().close();
            index = open(name);
        }
        return index;
    }

    /**
     * Lets lambdas that throw IOException be passed to write.
     */
    private interface IndexChange {
        void apply(IndexWriter writer) throws IOException;
    }

    /**
     * Runs one change, commits it and blocks until the searchers are refreshed, so a search right
     * after the call sees the change. An unknown collection is skipped without error; an IO or
     * runtime failure is logged and rethrown as ApplicationBaseException with the given code.
     */
    private void write(String name, ExceptionEnum failure, IndexChange change) {
        try {
            LuceneIndex index = index(name);
            if (index == null) {
                return;
            }
            change.apply(index.writer());
            index.writer().commit();
            index.searchers().maybeRefreshBlocking();
        } catch (IOException | RuntimeException e) {
            log.error("Writing to collection {} failed", name, e);
            throw new ApplicationBaseException(failure, e);
        }
    }

    /**
     * Lets searches that throw IOException be passed to search.
     */
    private interface SearchAction<T> {
        T apply(IndexSearcher searcher) throws IOException;
    }

    /**
     * Runs the search over all the named indexes at once, so BM25 statistics are shared.
     */
    private <T> T search(Collection<String> names, ExceptionEnum failure, SearchAction<T> action) {
        // Records each acquired searcher, so that the finally block can release it even when a
        // later acquire or the search itself fails.
        Map<SearcherManager, IndexSearcher> acquired = new LinkedHashMap<>();
        try {
            for (String name : names) {
                LuceneIndex index = index(name);
                if (index != null) {
                    acquired.put(index.searchers(), index.searchers().acquire());
                }
            }
            IndexReader[] readers = acquired.values().stream().map(IndexSearcher::getIndexReader).toArray(IndexReader[]::new);
            // With closeSubReaders false, closing the MultiReader leaves the acquired readers open
            // so they can be released. Hit doc ids are MultiReader ids, so stored fields must be
            // read through this same searcher, as results does.
            try (MultiReader reader = new MultiReader(readers, false)) {
                return action.apply(new IndexSearcher(reader));
            }
        } catch (IOException | RuntimeException e) {
            log.error("Searching {} failed", names, e);
            throw new ApplicationBaseException(failure, e);
        } finally {
            acquired.forEach((manager, searcher) -> {
                try {
                    manager.release(searcher);
                } catch (IOException e) {
                    log.error("Releasing a searcher failed", e);
                }
            });
        }
    }

    private static String filterValue(Object value) {
        // Lowercased with Locale.ROOT on both the stored and the queried side, so PDF and pdf
        // match; String.valueOf also makes numbers usable as filter values.
        return String.valueOf(value).toLowerCase(Locale.ROOT);
    }

    /**
     * AND across keys, OR within one key; a scalar counts as a one-element list. Null or empty
     * means no filter.
     */
    private static Query filterQuery(Map<String, ?> filter) {
        if (filter == null || filter.isEmpty()) {
            return null;
        }
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        filter.forEach((key, value) -> {
            // A collection becomes the OR set for its key; for example, {extension: [pdf, docx],
            // kind: note} keeps documents whose extension is pdf or docx and whose kind is note.
            Collection<?> values = value instanceof Collection<?> list ? list : List.of(value);
            List<BytesRef> terms = values.stream().filter(Objects::nonNull)
                    .map(v -> new BytesRef(filterValue(v))).collect(Collectors.toList());
            // FILTER clauses restrict the matches without adding to the score, so BM25 and cosine
            // scores stay unchanged.
            builder.add(new TermInSetQuery(key, terms), BooleanClause.Occur.FILTER);
        });
        return builder.build();
    }

    private static void addFilterFields(org.apache.lucene.document.Document doc, Map<String, Object> filterInfo) {
        if (filterInfo != null) {
            filterInfo.forEach((key, value) -> {
                if (value != null) {
                    // Stored untokenised and lowercased, so filterQuery can match the exact value;
                    // a null value is left out, so a filter on that key never matches the
                    // document.
                    doc.add(new StringField(key, filterValue(value), Field.Store.YES));
                }
            });
        }
    }

    private static float[] toArray(List<Float> point) {
        float[] vector = new float[point.size()];
        for (int i = 0; i < vector.length; i++) {
            vector[i] = point.get(i);
        }
        return vector;
    }

    private static float[] toArray(Float[] point) {
        return toArray(List.of(point));
    }

    private static List<VectorDbResult> results(IndexSearcher searcher, ScoreDoc[] hits, Function<Float, Float> score) throws IOException {
        StoredFields stored = searcher.storedFields();
        Map<Long, VectorDbResult> unique = new LinkedHashMap<>();
        for (ScoreDoc hit : hits) {
            // Loads only the id and text, the two stored fields every hit needs.
            org.apache.lucene.document.Document doc = stored.document(hit.doc, Set.of(ID, TEXT));
            Long id = Long.valueOf(doc.get(ID));
            // Hits arrive sorted by score, so keeping the first entry per id keeps its best score
            // when the same id is found in several collections.
            unique.putIfAbsent(id, VectorDbResult.builder().id(id).text(doc.get(TEXT)).score(score.apply(hit.score)).build());
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Cosine kNN, pre-filtered; Lucene's cosine score (1+cos)/2 is turned back into the raw cosine
     * before the threshold applies.
     */
    private List<VectorDbResult> vectorSearch(Collection<String> names, List<Float> point, Float threshold, Map<String, ?> filter, Integer topK) {
        if (point == null || point.isEmpty() || names.isEmpty() || (topK != null && topK <= 0)) {
            return new ArrayList<>();
        }
        // Without a topK, up to MAX_HITS neighbours are requested.
        int k = topK == null ? MAX_HITS : topK;
        return search(names, ExceptionEnum.SEARCH_POINT_FAILED, searcher -> {
            // The filter goes into the kNN query itself, so the k nearest neighbours are taken
            // among matching documents only.
            Query query = new KnnFloatVectorQuery(VECTOR, toArray(point), k, filterQuery(filter));
            // For example, a Lucene score of 0.9 becomes 2*0.9-1 = 0.8, so a threshold of 0.75
            // keeps the hit and a threshold of 0.85 drops it.
            List<VectorDbResult> hits = results(searcher, searcher.search(query, k).scoreDocs, score -> 2 * score - 1);
            return hits.stream().filter(hit -> threshold == null || hit.getScore() >= threshold).collect(Collectors.toList());
        });
    }

    private List<String> terms(String field, String text) throws IOException {
        Set<String> terms = new LinkedHashSet<>();
        try (TokenStream stream = analyzer.tokenStream(field, text == null ? "" : text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            // A TokenStream must be reset before incrementToken is called and ended before it is
            // closed.
            stream.reset();
            // Collects distinct terms in order of first appearance and stops one below
            // IndexSearcher's clause limit, so the query built from them stays within that limit.
            while (stream.incrementToken() && terms.size() < IndexSearcher.getMaxClauseCount() - 1) {
                terms.add(term.toString());
            }
            stream.end();
        }
        return new ArrayList<>(terms);
    }

    /**
     * BM25 over the analysed words of a raw query, so no query syntax can fail.
     */
    private List<VectorDbResult> textSearch(Collection<String> names, String field, String query, int topK, Map<String, ?> filter) {
        if (names.isEmpty() || topK <= 0) {
            return new ArrayList<>();
        }
        return search(names, ExceptionEnum.FULL_TEXT_RESPONSE_ERROR, searcher -> {
            // Analysis runs inside the search call, so an analysis IOException is reported with
            // the same error code.
            List<String> words = terms(field, query);
            // A blank or null query has no words and gives an empty list without running a search.
            if (words.isEmpty()) {
                return new ArrayList<>();
            }
            BooleanQuery.Builder text = new BooleanQuery.Builder();
            // Any single word may match; under BM25, documents with more words, and rarer ones,
            // score higher.
            words.forEach(word -> text.add(new TermQuery(new Term(field, word)), BooleanClause.Occur.SHOULD));
            BooleanQuery.Builder builder = new BooleanQuery.Builder().add(text.build(), BooleanClause.Occur.MUST);
            Query filterQuery = filterQuery(filter);
            if (filterQuery != null) {
                builder.add(filterQuery, BooleanClause.Occur.FILTER);
            }
            return results(searcher, searcher.search(builder.build(), topK).scoreDocs, score -> score);
        });
    }

    @Override
    public void registerDocName(Document document, String filePath) {
        org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
        doc.add(new StringField(ID, String.valueOf(document.getId()), Field.Store.YES));
        // The name is split by nameWords before indexing, as the query is in
        // getDocNameSearchResult, so both sides break at the same characters.
        doc.add(new TextField(DOC_NAME_FIELD, nameWords(Objects.toString(document.getDocName(), "")), Field.Store.YES));
        // The extension is stored as a lowercase filter field, matched by the fileList filter of
        // getDocNameSearchResult.
        doc.add(new StringField(EXTENSION, filterValue(FormatUtil.getFileExtension(document.getTargetPath())), Field.Store.YES));
        // updateDocument replaces any entry with the same id, so registering a document again does
        // not duplicate it.
        write(DOC_NAME, ExceptionEnum.INSERT_INTO_COLLECTION_FAILED,
                writer -> writer.updateDocument(new Term(ID, String.valueOf(document.getId())), doc));
    }

    @Override
    public List<VectorDbResult> getDocNameSearchResult(String query, int topK, List<String> fileList) {
        // A null or empty fileList searches every extension.
        Map<String, Object> filter = fileList == null || fileList.isEmpty() ? null : Map.of(EXTENSION, fileList);
        return textSearch(List.of(DOC_NAME), DOC_NAME_FIELD, nameWords(query), topK, filter);
    }

    /**
     * Dots, underscores and hyphens read as word breaks, so that "roadmap" finds roadmap.pptx and
     * "weekly report" finds weekly_report-2024.docx.
     */
    private static String nameWords(String text) {
        return text == null ? null : text.replaceAll("[._-]", " ");
    }

    @Override
    public void registerFullText(List<FeatureVectorPo> features, String insertingCollection) {
        if (features == null || features.isEmpty()) {
            return;
        }
        // The given collection is used only if it is open; otherwise the target is chosen under
        // this bean's monitor, the same lock that getCollectionToBeInserted and createCollection
        // take, so concurrent callers agree on one target.
        String collection = insertingCollection;
        if (collection == null || !indexes.containsKey(collection)) {
            synchronized (this) {
                collection = getCollectionToBeInserted();
                if (collection == null) {
                    // No collection has room, so a new one named after the current time is created
                    // and cached as the insert target.
                    collection = LuceneUtil.formatDateToCollectionName(LocalDateTime.now().format(DateUtil.COMPARABLE_FORMATTER));
                    createCollection(collection);
                    setInsertingCollections(collection);
                }
            }
        }
        write(collection, ExceptionEnum.INSERT_INTO_COLLECTION_FAILED, writer -> {
            for (FeatureVectorPo feature : features) {
                org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
                addFilterFields(doc, feature.getFilterInfo());
                doc.add(new StringField(ID, String.valueOf(feature.getId()), Field.Store.YES));
                doc.add(new TextField(TEXT, Objects.toString(feature.getText(), ""), Field.Store.YES));
                // A chunk without features gets no vector field: BM25 can find it, but kNN cannot.
                if (feature.getFeatures() != null && feature.getFeatures().length > 0) {
                    doc.add(new KnnFloatVectorField(VECTOR, toArray(feature.getFeatures()), VectorSimilarityFunction.COSINE));
                }
                // updateDocument replaces a chunk with the same id only inside this collection; a
                // copy in another collection stays.
                writer.updateDocument(new Term(ID, String.valueOf(feature.getId())), doc);
            }
        });
    }

    @Override
    public List<VectorDbResult> getFullTextSearchResult(String query, int topK) {
        return getFullTextSearchResult(query, topK, null);
    }

    @Override
    public List<VectorDbResult> getFullTextSearchResult(String query, int topK, JSONObject fileFilter) {
        // fastjson's JSONObject is a Map, so the file filter goes straight to filterQuery; the
        // search spans all rolling collections.
        return textSearch(getAllCollection(), TEXT, query, topK, fileFilter);
    }

    private static Term[] idTerms(List<Long> ids) {
        return ids.stream().map(id -> new Term(ID, String.valueOf(id))).toArray(Term[]::new);
    }

    @Override
    public void deleteFullText(List<Long> chunkId) {
        if (chunkId == null || chunkId.isEmpty()) {
            return;
        }
        // Which collection holds a chunk is not known here, so the ids are deleted from every
        // rolling collection with one commit each; the fixed indexes are untouched.
        for (String collection : getAllCollection()) {
            write(collection, ExceptionEnum.DELETE_DOCUMENT_VECTOR_DB_FAILED, writer -> writer.deleteDocuments(idTerms(chunkId)));
        }
    }

    @Override
    public void deleteDocName(Long candidateDocNameId) {
        write(DOC_NAME, ExceptionEnum.DELETE_DOCUMENT_VECTOR_DB_FAILED,
                writer -> writer.deleteDocuments(new Term(ID, String.valueOf(candidateDocNameId))));
    }

    @Override
    public Map<String, String> getInfo() throws IOException {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("root", root.toString());
        info.put("insertingCollection", String.valueOf(getInsertingCollection()));
        info.put("analyzer", analyzer.getClass().getSimpleName());
        // Iterates over a copy, so collections opened meanwhile do not disturb the loop; numDocs
        // counts live documents, with deletions excluded.
        for (Map.Entry<String, LuceneIndex> entry : new HashMap<>(indexes).entrySet()) {
            info.put(entry.getKey() + ".numDocs", String.valueOf(entry.getValue().writer().getDocStats().numDocs));
        }
        // collectionStatistics gives null when no document has a text field, hence the zero
        // fallbacks below.
        CollectionStatistics stats = search(getAllCollection(), ExceptionEnum.FULL_TEXT_RESPONSE_ERROR,
                searcher -> searcher.collectionStatistics(TEXT));
        info.put("similarity", IndexSearcher.getDefaultSimilarity().toString());
        info.put("text.docCount", String.valueOf(stats == null ? 0 : stats.docCount()));
        info.put("text.sumTotalTermFreq", String.valueOf(stats == null ? 0 : stats.sumTotalTermFreq()));
        // For example, 50 documents holding 5000 text terms in all give 100.0.
        info.put("text.avgFieldLength", String.valueOf(stats == null ? 0 : (double) stats.sumTotalTermFreq() / stats.docCount()));
        return info;
    }

    @Override
    public void deleteAllData() {
        // Copies the names first; every index, the fixed ones included, is emptied but stays open
        // and listed.
        for (String name : new ArrayList<>(indexes.keySet())) {
            write(name, ExceptionEnum.DELETE_DOCUMENT_VECTOR_DB_FAILED, IndexWriter::deleteAll);
        }
    }

    /**
     * Min-max normalises each list (a list whose scores don't spread counts as 1), then scores every
     * item (1 - ratio) * first + ratio * second, an item missing from a list counting 0 there.
     */
    private static <T> List<T> fuse(List<T> first, List<T> second, float ratio, Function<T, Long> id,
                                    Function<T, Float> score, BiConsumer<T, Float> setScore) {
        Map<Long, Float> firstScores = normalise(first, id, score);
        Map<Long, Float> secondScores = normalise(second, id, score);
        Map<Long, T> merged = new LinkedHashMap<>();
        // Items of first come before new ones from second, and an id present in both keeps first's
        // object, which then receives the fused score.
        first.forEach(item -> merged.putIfAbsent(id.apply(item), item));
        second.forEach(item -> merged.putIfAbsent(id.apply(item), item));
        // setScore overwrites each item's own score, so the input objects change and the sort
        // below reads the fused scores.
        merged.forEach((key, item) -> setScore.accept(item,
                (1 - ratio) * firstScores.getOrDefault(key, 0f) + ratio * secondScores.getOrDefault(key, 0f)));
        // Example with ratio 0.25: first A=8, B=4, C=2 normalises to 1, 0.33, 0, and second B=0.9,
        // D=0.5 to 1, 0; the fused scores are A 0.75, B 0.5, C 0, D 0, and the stable sort gives
        // A, B, C, D.
        return merged.values().stream().sorted((a, b) -> Float.compare(score.apply(b), score.apply(a))).collect(Collectors.toList());
    }

    private static <T> Map<Long, Float> normalise(List<T> items, Function<T, Long> id, Function<T, Float> score) {
        Map<Long, Float> normalised = new HashMap<>();
        // An empty list gives a max and min of 0 and an empty map.
        float max = (float) items.stream().mapToDouble(item -> score.apply(item)).max().orElse(0);
        float min = (float) items.stream().mapToDouble(item -> score.apply(item)).min().orElse(0);
        for (T item : items) {
            float spread = max - min;
            // When all scores lie within 1e-5 of each other they normalise to 1 instead of
            // dividing by almost zero; a repeated id keeps its first score.
            normalised.putIfAbsent(id.apply(item), spread <= 1e-5 ? 1f : (score.apply(item) - min) / spread);
        }
        return normalised;
    }

    @Override
    public List<TextFeature> getRelativeScoreReRankList(String rawQuery, List<TextFeature> textFeatureList, List<TextFeature> moverList, float luceneRatio) {
        // A null score counts as 0 on both sides.
        return fuse(textFeatureList, moverList, luceneRatio, TextFeature::getId,
                item -> item.getScore() == null ? 0f : item.getScore(), TextFeature::setScore);
    }

    @Override
    public List<VectorDbResult> getVectorListByPointWithThreshold(List<Float> point, Float threshold, JSONObject filter, Integer topK) {
        // Searches chunks only: the picture, name and service-assistant indexes are left out.
        return vectorSearch(getAllCollection(), point, threshold, filter, topK);
    }

    @Override
    public long getCollectionSize(String collectionName) throws IOException {
        LuceneIndex index = index(collectionName);
        // An unknown collection counts as 0, and deleted chunks are not counted.
        return index == null ? 0 : index.writer().getDocStats().numDocs;
    }

    @Override
    public synchronized String getCollectionToBeInserted() {
        // Once set, the cached target is returned without checking its size again; only
        // setInsertingCollections moves it.
        if (insertingCollection != null) {
            return insertingCollection;
        }
        List<String> collections = getAllCollection();
        // Walks the sorted names from last to first and returns the first one with fewer than
        // TABLE_VOLUME_SIZE documents; gives null when no collection exists or all are full.
        for (int i = collections.size() - 1; i >= 0; i--) {
            try {
                if (getCollectionSize(collections.get(i)) < LuceneUtil.TABLE_VOLUME_SIZE) {
                    return collections.get(i);
                }
            } catch (IOException e) {
                throw new ApplicationBaseException(ExceptionEnum.GET_COLLECTIONS_FAILED, e);
            }
        }
        return null;
    }

    @Override
    public List<String> getAllCollection() {
        // Only names starting with _, sorted, so the three fixed indexes are never included.
        return indexes.keySet().stream().filter(name -> name.startsWith("_")).sorted().collect(Collectors.toList());
    }

    @Override
    public synchronized void createCollection(String collectionName) {
        // An already open collection is left as it is.
        if (indexes.containsKey(collectionName)) {
            return;
        }
        try {
            open(collectionName);
        } catch (IOException e) {
            throw new ApplicationBaseException(ExceptionEnum.CREATE_COLLECTION_FAILED, e);
        }
    }

    @Override
    public synchronized void setInsertingCollections(String collection) {
        this.insertingCollection = collection;
    }

    @Override
    public synchronized String getInsertingCollection() {
        return insertingCollection;
    }

    @Override
    public void insertPicture(FeatureVectorPo feature) {
        org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
        addFilterFields(doc, feature.getFilterInfo());
        doc.add(new StringField(ID, String.valueOf(feature.getId()), Field.Store.YES));
        // Unlike a chunk, a picture always gets a vector field, so features must be present.
        doc.add(new KnnFloatVectorField(VECTOR, toArray(feature.getFeatures()), VectorSimilarityFunction.COSINE));
        write(PICTURE, ExceptionEnum.INSERT_INTO_COLLECTION_FAILED,
                writer -> writer.updateDocument(new Term(ID, String.valueOf(feature.getId())), doc));
    }

    @Override
    public void deleteTextById(List<Long> chunkId, String collection) {
        // No ids, or an unknown collection, makes this a no-op.
        if (chunkId == null || chunkId.isEmpty() || !indexes.containsKey(collection)) {
            return;
        }
        write(collection, ExceptionEnum.DELETE_DOCUMENT_VECTOR_DB_FAILED, writer -> writer.deleteDocuments(idTerms(chunkId)));
    }

    @Override
    public List<VectorDbResult> getPictureVectorListByPointWithThreshold(List<Float> point, Float threshold, JSONObject fileFilter, Integer vectorTopK) {
        return vectorSearch(List.of(PICTURE), point, threshold, fileFilter, vectorTopK);
    }

    @Override
    public void registerSvcAssisData(List<ServiceAssistantDocument> documentList) {
        write(SVC_ASSIS, ExceptionEnum.INSERT_INTO_COLLECTION_FAILED, writer -> {
            // The whole index is cleared and refilled in one change, so a single commit and
            // refresh follow both steps, and searches keep seeing the old titles until the new
            // ones are in.
            writer.deleteAll();
            for (ServiceAssistantDocument item : documentList) {
                org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
                doc.add(new StringField(ID, String.valueOf(item.getId()), Field.Store.YES));
                doc.add(new TextField(TITLE, Objects.toString(item.getTitle(), ""), Field.Store.YES));
                if (item.getFeatures() != null && !item.getFeatures().isEmpty()) {
                    doc.add(new KnnFloatVectorField(VECTOR, toArray(item.getFeatures()), VectorSimilarityFunction.COSINE));
                }
                writer.addDocument(doc);
            }
        });
    }

    @Override
    public List<String> getIdByTitleSearchForSvcAssis(String query, int topK) {
        // Ids as strings, in BM25 order.
        return textSearch(List.of(SVC_ASSIS), TITLE, query, topK, null).stream()
                .map(result -> String.valueOf(result.getId())).collect(Collectors.toList());
    }

    /**
     * The nearest title among idList; when idList is empty or none of its ids has a vector, the
     * nearest title of all.
     */
    @Override
    public String getIdByVectorSearchForSvcAssis(List<Float> point, List<String> idList) {
        // Ids are stored unchanged and filterValue only lowercases, so numeric ids match as given.
        Map<String, Object> filter = idList == null || idList.isEmpty() ? null : Map.of(ID, idList);
        List<VectorDbResult> hits = vectorSearch(List.of(SVC_ASSIS), point, null, filter, 1);
        if (hits.isEmpty() && filter != null) {
            hits = vectorSearch(List.of(SVC_ASSIS), point, null, null, 1);
        }
        return hits.isEmpty() ? null : String.valueOf(hits.get(0).getId());
    }

    @Override
    public List<Document> getRelativeScoreReRankForDocName(String rawQuery, List<Document> dbDocNames, List<Document> contentTopList, float luceneRatio) {
        return fuse(dbDocNames, contentTopList, luceneRatio, Document::getId, Document::getScore, Document::setScore);
    }
}
