/*
 * Seeds the service-assistant knowledge base once, when a SystemReadyEvent reports Lucene as ready
 * and the document table is empty. The handler reads a bundled JSON array of documents through
 * IResourceService and saves each one as a persistent row to obtain its id. It then hands the same
 * list, now carrying ids, to ILuceneService for indexing, timing each of the three stages with one
 * StopWatch. The private helpers produce that JSON: they read the text files under "sa", derive an
 * id and title from each file name, attach an ILlmService sentence embedding of the title and
 * write the array to a file.
 */
package com.lenovo.research.cv.lgpt.sc.application.listener;

import cn.hutool.core.io.file.FileWriter;

import com.lenovo.research.cv.lgpt.sc.application.api.ILlmService;
import com.lenovo.research.cv.lgpt.sc.application.api.ILuceneService;
import com.lenovo.research.cv.lgpt.sc.application.pojo.converter.ServiceAssistantDocumentConverter;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ServiceAssistantDocument;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SystemReadyEvent;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ServiceAssistantDocumentPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.ServiceAssistantDocumentRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IResourceService;
import com.lenovo.research.cv.lgpt.sc.application.util.JsonUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StopWatch;

@Component
public class ServiceAssistantReadyListener implements ApplicationListener<SystemReadyEvent> {
    private static final Logger log = LoggerFactory.getLogger(ServiceAssistantReadyListener.class);

    @Autowired
    private ILlmService llmService;

    @Autowired
    private IResourceService resourceService;

    @Autowired
    private ILuceneService luceneService;

    @Autowired
    private ServiceAssistantDocumentRepository repository;

    @Override
    @Transactional
    public void onApplicationEvent(SystemReadyEvent event) {
        // Without a ready index the method returns before touching the table, so nothing is seeded
        // and the row count stays at zero.
        if (!event.isLuceneReady()) {
            return;
        }

        // A non-empty table counts as already seeded; the rows are saved in one transaction, so a
        // run that fails leaves the table empty and the next start seeds it again.
        if (repository.count() > 0) {
            return;
        }

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        String json = null;
        try {
            json = resourceService.readFile("sa/service_assistant_data.json");
        } catch (IOException e) {
            log.error("read service_assistant_data exception", e);
            // Reading fails before any row is written, so the table stays empty.
            return;
        }

        stopWatch.stop();
        log.info("read json file {} seconds", stopWatch.lastTaskInfo().getTimeSeconds());

        // The same StopWatch is restarted for each stage; lastTaskInfo reports only the stage just
        // stopped, while the total at the end adds up all three.
        stopWatch.start();

        // The JSON must be an array of ServiceAssistantDocument objects; Stream.toList returns an
        // unmodifiable list, but its elements stay mutable, which the id assignment below relies
        // on.
        List<ServiceAssistantDocument> documentList =
                Arrays.stream(JsonUtil.parse(json, ServiceAssistantDocument[].class).get()).toList();

        for (ServiceAssistantDocument document : documentList) {
            ServiceAssistantDocumentPo serviceAssistantDocumentPo =
                    ServiceAssistantDocumentConverter.convertDocumentPersistFromEntity(document);
            repository.save(serviceAssistantDocumentPo);
            // The id set on save is read from the persistent object and copied onto the entity, so
            // the documents indexed below carry the same ids as their rows.
            document.setId(serviceAssistantDocumentPo.getId());
        }

        stopWatch.stop();
        log.info("save to derby {} seconds", stopWatch.lastTaskInfo().getTimeSeconds());

        stopWatch.start();
        // Indexing runs after every row is saved; a failure here rolls the saved rows back.
        luceneService.registerSvcAssisData(documentList);
        stopWatch.stop();

        log.info("save to lucene {} seconds", stopWatch.lastTaskInfo().getTimeSeconds());
        log.info("service assistant init total {} seconds", stopWatch.getTotalTimeSeconds());
    }

    /**
     * Builds a JSON file with the same name as the one read at startup: each file under "sa"
     * becomes a document whose features are the embedding of its title, with one model call per
     * document, and the whole list is serialised and written out.
     */
    private void createAndSaveInitData() {
        List<ServiceAssistantDocument> documentList = null;
        try {
            documentList = getDocumentList();
        } catch (IOException e) {
            log.error("assistant init exception when get document", e);
            // A read failure abandons the whole run, so no embedding is requested and no file is
            // written.
            return;
        }
        for (ServiceAssistantDocument document : documentList) {
            document.setFeatures(llmService.getSentenceEmbedding(document.getTitle()));
        }

        String jsonStr = JsonUtil.toJson(documentList);
        FileWriter fileWriter = new FileWriter("C:\\Users\\demo\\Desktop\\service_assistant_data.json");
        fileWriter.write(jsonStr);
    }

    /**
     * File contents are decoded as UTF-8 and kept whole; the id taken from the name becomes the
     * sequence number, not the database id.
     */
    private List<ServiceAssistantDocument> getDocumentList() throws IOException {
        List<ServiceAssistantDocument> serviceAssistantDocuments = new ArrayList<>();
        List<Resource> fileList = resourceService.getAllFilesInDirectory("sa");
        log.debug("Get {} files for service assistant.", fileList.size());

        for (Resource resource : fileList) {
            String fileName = resource.getFilename();
            String id = extractId(fileName);
            String title = extractTitle(fileName);
            // Replaces the spelled-out Chinese percent wording in a title with the % sign.
            title = title.replace("百分之", "%");
            log.debug("Add document with title: {}, id: {}", title, id);
            String content = new String(resource.getContentAsByteArray(), StandardCharsets.UTF_8);
            serviceAssistantDocuments.add(ServiceAssistantDocument.builder().content(content).sequenceNumber(id)
                    .title(title).build());
        }

        return serviceAssistantDocuments;
    }

    /**
     * Keeps the text after the last slash of the URL path, so "/data/sa/[3][Reset].txt" gives
     * "[3][Reset].txt"; a path ending in a slash gives an empty string.
     */
    private String extractFileName(URL url) {
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Takes the digits of the first all-digit bracketed group, so "[12][Reset password].txt" gives
     * "12"; a name with no such group gives null. The pattern is compiled again on every call.
     */
    private String extractId(String fileName) {
        Pattern pattern = Pattern.compile("\\[(\\d+)]");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    // Title is the bracketed part after an optional numeric prefix, or the name before ".txt".
    private String extractTitle(String fileName) {
        // For "[12][Reset password].txt" the optional prefix consumes "[12]" and group 1 is "Reset
        // password"; for "notes.txt" no bracket matches, so group 2 gives "notes". A prefix with a
        // dollar sign, such as "[$7]", is skipped too.
        Pattern pattern = Pattern.compile("(?:\\[\\$?\\d+])?\\[([^]]+)]|([^.]+)\\.txt");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            if (matcher.group(1) != null) {
                return matcher.group(1);
            } else if (matcher.group(2) != null) {
                return matcher.group(2);
            }
        }
        // Reached when neither form matches, for example "a.pdf", which has no brackets and no
        // ".txt" ending.
        return null;
    }
}
