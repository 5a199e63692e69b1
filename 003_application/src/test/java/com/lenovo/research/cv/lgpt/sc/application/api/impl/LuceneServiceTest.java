/*
 * Stores one text chunk, with its vector and filter fields, through ILuceneService. Full-text and
 * vector search must find it only when the filter matches. No regular file under HOME/lucene may
 * hold the chunk's word as plain bytes. After deletion, both searches must come back empty even
 * without a filter. ids turns results into lists of ids so the assertions compare plain lists.
 */
package com.lenovo.research.cv.lgpt.sc.application.api.impl;

import com.alibaba.fastjson.JSONObject;
import com.lenovo.research.cv.lgpt.sc.application.ApplicationTestBase;
import com.lenovo.research.cv.lgpt.sc.application.api.ILuceneService;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.LanguageType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.VectorDbResult;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.FeatureVectorPo;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LuceneServiceTest extends ApplicationTestBase {

    @Autowired
    private ILuceneService lucene;

    @Test
    void chunkIsFoundThroughItsFilterEncryptedOnDiskAndDeleted() throws IOException {
        // 384 values, all zero except a 1 at index 7; searching with this same vector is expected
        // to pass the 0.87 threshold.
        Float[] vector = new Float[384];
        Arrays.fill(vector, 0f);
        vector[7] = 1f;
        FeatureVectorPo chunk = FeatureVectorPo.builder().id(9_000_001L).text("the zebrafish migration season").features(vector).build();
        chunk.addFilterItem("documentId", "42");
        chunk.addFilterItem("extension", "txt");
        chunk.addFilterItem("languageType", "en");
        lucene.registerFullText(List.of(chunk), lucene.getInsertingCollection());

        // The filters differ only in documentId, 42 against 43, so each pair of searches below
        // tests the filter alone.
        JSONObject matching = new JSONObject(Map.of("documentId", List.of("42"), "languageType", LanguageType.EN));
        JSONObject other = new JSONObject(Map.of("documentId", List.of("43")));
        List<Float> point = Arrays.asList(vector);
        assertEquals(List.of(9_000_001L), ids(lucene.getFullTextSearchResult("when is the zebrafish season?", 10, matching)));
        assertEquals(List.of(9_000_001L), ids(lucene.getVectorListByPointWithThreshold(point, 0.87f, matching, 4)));
        assertTrue(lucene.getFullTextSearchResult("zebrafish", 10, other).isEmpty());
        assertTrue(lucene.getVectorListByPointWithThreshold(point, 0.87f, other, 4).isEmpty());

        // Walks every file under the index folder, at any depth.
        try (Stream<Path> files = Files.walk(HOME.resolve("lucene"))) {
            assertFalse(files.filter(Files::isRegularFile).anyMatch(LuceneServiceTest::holdsClearText));
        }

        lucene.deleteFullText(List.of(9_000_001L));
        // A null filter searches everything, so empty results mean the chunk itself is gone.
        assertTrue(lucene.getFullTextSearchResult("zebrafish", 10, null).isEmpty());
        assertTrue(lucene.getVectorListByPointWithThreshold(point, 0.87f, null, 4).isEmpty());
    }

    private static boolean holdsClearText(Path file) {
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the word can be found inside any
            // binary file. A file that can't be read counts as holding no clear text.
            return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("zebrafish");
        } catch (IOException e) {
            return false;
        }
    }

    private static List<Long> ids(List<VectorDbResult> results) {
        // null results become an empty list, so the equality checks compare lists instead of
        // failing on null.
        return results == null ? Collections.emptyList() : results.stream().map(VectorDbResult::getId).collect(Collectors.toList());
    }
}
