/*
 * Keeps a knowledge base of files: it registers link files as queued documents, parses them into
 * searchable chunks or pictures, and answers vector, full-text, hybrid and name searches over
 * them. addDocumentByPath stores an ADDED row whose priority is one above the current maximum, and
 * getHighestPriorityByStatus hands out the row with the smallest priority value. parseDocument,
 * guarded by the shared semaphore, first removes a document's old chunks or pictures, then writes
 * new rows to the repositories and matching entries to the Lucene service. Searches embed the
 * query, ask the index for ids, then load rows by id and attach parent-chunk text and documents.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.lenovo.research.cv.lgpt.sc.application.api.IEmbeddingService;
import com.lenovo.research.cv.lgpt.sc.application.api.ILlmService;
import com.lenovo.research.cv.lgpt.sc.application.api.ILocationService;
import com.lenovo.research.cv.lgpt.sc.application.api.ILuceneService;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.DocumentFeatureDto;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.FileParseResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.PictureFeatureDto;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.PictureParseResponse;
import com.lenovo.research.cv.lgpt.sc.application.api.dto.TextResponse;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.DocumentAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.TextFeatureAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.converter.PictureConverter;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.KnowledgeBaseSearchResult;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.LanguageType;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Picture;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.SearchDocumentInfo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TaskStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextFeature;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextMessage;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.VectorDbResult;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.DocumentPo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.FeatureVectorPo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ParentChunkPo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.PicturePo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.TextMessagePo;
import com.lenovo.research.cv.lgpt.sc.application.repository.DocumentRepository;
import com.lenovo.research.cv.lgpt.sc.application.repository.ParentChunkRepository;
import com.lenovo.research.cv.lgpt.sc.application.repository.PictureRepository;
import com.lenovo.research.cv.lgpt.sc.application.repository.TextRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IDocumentService;
import com.lenovo.research.cv.lgpt.sc.application.util.DateUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.FormatUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.GetTargetPathUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.JsonUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.KMeansUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.Md5Util;
import com.lenovo.research.cv.lgpt.sc.application.util.TextUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.ObjectUtils;

@Service
@Slf4j
public class DocumentService implements IDocumentService {
  private final IEmbeddingService embeddingService;
  private final ILuceneService luceneService;
  private final DocumentRepository documentRepository;
  private final TextRepository textRepository;
  private final ILocationService locationService;
  private final ParentChunkRepository parentChunkRepository;
  private final ILlmService llmService;
  private final PictureRepository pictureRepository;
  /**
   * Holds the owner name that addDocumentByPath writes into each new row; it is read on the
   * calling thread, so it must be set on that thread beforehand.
   */
  private final ThreadLocal<String> tl;
  /**
   * Permits for parseDocument; the same instance is handed out by getParseFileLock, so other
   * holders compete for the same permits.
   */
  private Semaphore parseFileLock;
  /**
   * A fair lock that serialises addDocumentByPath. Reading the highest priority and saving max + 1
   * must happen as one step, or two concurrent adds could read the same maximum and store the same
   * priority. The lock is held until the surrounding transaction completes, so the next add reads
   * the committed maximum.
   */
  private final ReentrantLock priorityLock = new ReentrantLock(true);
  /**
   * Guards deleteDocumentByPathList through tryLock; the constructor assigns it from the injected
   * instance.
   */
  @Autowired private ReentrantLock reentrantLock;

  /**
   * Resolves the link to its target, then saves one ADDED row holding both files' last-modified
   * times, the target's MD5, the thread's owner and the next priority. With no rows the maximum is
   * null and the new priority is 1; with a maximum of 7 it is 8. Folder and file name are
   * lowercased because getDocumentByPath and deleteDocumentByPathList look rows up by lowercased
   * parts.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void addDocumentByPath(Path path) {
    // Taken before the try so the finally block only ever unlocks a lock this thread holds.
    priorityLock.lock();
    try {
      String targetPathStr = GetTargetPathUtil.getTargetPath(String.valueOf(path));
      log.info("link={} targetPathStr={}", path, targetPathStr);
      if (targetPathStr == null) {
        log.warn("Can't find target file with link file: {}", path);
        throw new ApplicationBaseException(ExceptionEnum.LINK_FILE_NOT_EXIST);
      }
      int priority =
          Optional.ofNullable(documentRepository.findMaxPriority()).orElse(0) + 1;
      DocumentPo documentPo =
          DocumentPo.builder()
              .folder(path.getParent().toString().toLowerCase())
              .fileName(path.getFileName().toString().toLowerCase())
              .linkLastEditTime(
                  LocalDateTime.ofInstant(
                      Files.getLastModifiedTime(path).toInstant(), ZoneId.systemDefault()))
              .targetLastEditTime(
                  LocalDateTime.ofInstant(
                      Files.getLastModifiedTime(Path.of(targetPathStr)).toInstant(),
                      ZoneId.systemDefault()))
              .createTime(LocalDateTime.now())
              .status(TaskStatus.ADDED.name())
              .owner(tl.get())
              .fileMd5(Md5Util.getMD5(targetPathStr))
              .targetPath(targetPathStr)
              .priority(priority)
              .build();
      documentRepository.save(documentPo);
    } catch (ApplicationBaseException e1) {
      throw e1;
    } catch (NoSuchFileException e2) {
      log.warn("Can't find the target file when try to read last modify time.");
      if (Files.exists(path)) {
        try {
          Files.delete(path);
        } catch (IOException e) {
          throw new ApplicationBaseException(ExceptionEnum.DELETE_FILE_FAILED, e);
        }
      }
      throw new ApplicationBaseException(ExceptionEnum.LINK_FILE_NOT_EXIST, e2);
    } catch (IOException e3) {
      throw new ApplicationBaseException(ExceptionEnum.READ_DOCUMENT_LAST_MODIFY_FAILED, e3);
    } catch (Exception e4) {
      throw new ApplicationBaseException(ExceptionEnum.ADD_DOCUMENT_FAILED, e4);
    } finally {
      // Inside a transaction the unlock waits for afterCompletion, which runs after commit or
      // rollback, so the next add reads a maximum that includes this row; without a transaction
      // the lock is released at once.
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(
            new TransactionSynchronization() {
              @Override
              public void afterCompletion(int status) {
                priorityLock.unlock();
              }
            });
      } else {
        priorityLock.unlock();
      }
    }
  }

  /**
   * Case-insensitive extension test: "photo.JPG" and "a.jpeg" match, "scan.pdf" does not. Every
   * file that does not match goes through parsePdfFile.
   */
  private boolean isPicture(String path) {
    return path.toLowerCase().matches(".*\\.(png|jpg|jpeg|bmp)$");
  }

  /**
   * Blocks until a permit is free, parses the file by type and returns the same document object,
   * changed in memory with its name, status and, for non-pictures, keywords and preview path; this
   * method does not save those fields itself. Any failure after the permit is taken triggers
   * removal of the document's text chunks before the exception is passed on.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public Document parseDocument(Document document) {
    log.debug(
        "Start to processing document with id: {}, file name: {}",
        document.getId(),
        document.getTargetPath());
    // Tracks whether acquire succeeded, so an interrupted acquire does not release a permit it
    // never took.
    boolean acquired = false;
    try {
      parseFileLock.acquire();
      acquired = true;
      if (isPicture(document.getTargetPath())) {
        parsePictureFile(document);
      } else {
        parsePdfFile(document);
      }

      return document;
    } catch (InterruptedException e) {
      log.error("Thread interrupted exception:{}", e.getMessage());
      throw new ApplicationBaseException(ExceptionEnum.THREAD_INTERRUPTED_ERROR, e);
    } catch (Exception e) {
      // Errors from the cleanup are only logged, so the caller still receives the original parse
      // exception.
      try {
        deleteChunkByDocumentId(document.getId());
      } catch (Exception e2) {
        log.error("error when cleaning document data: " + document.getId());
      }
      throw e;
    } finally {
      if (acquired) {
        parseFileLock.release();
      }
    }
  }

  /**
   * Drops the document's existing pictures first, so parsing again replaces rather than adds. A
   * null or zero status counts as success; any other status is thrown with the service's own
   * message.
   */
  private void parsePictureFile(Document document) {
    deletePictureRelated(document.getId());
    PictureParseResponse pictureParseResponse =
        llmService.parsePictureFile(document.getTargetPath());
    log.debug("Picture parse response:{}", JsonUtil.toJson(pictureParseResponse));
    if (!ObjectUtils.isEmpty(pictureParseResponse.getStatus())
        && pictureParseResponse.getStatus() != 0) {
      String message = pictureParseResponse.getMessage();
      log.error("Picture parse error:{}", message);
      throw new ApplicationBaseException(pictureParseResponse.getStatus(), message);
    }
    PictureFeatureDto pictureFeatureDto = pictureParseResponse.getPictureFeatureDto();
    log.debug("Get parsed picture information:[{}]", pictureFeatureDto.toString());
    document.setTargetPath(document.getTargetPath());
    document.setDocName(pictureFeatureDto.getDocName());
    document.setStatus(TaskStatus.COMPLETED);
    Picture picture = PictureConverter.assemblePictureEntityFromResponse(pictureFeatureDto);
    picture.setDocumentId(document.getId());
    registerPicture(picture);
  }

  /**
   * The database row is saved first so its generated id can serve as the index entry id, which
   * lets matchPicture map index hits back to picture rows. documentId is always in the filter
   * info; dateTaken, latitude and longitude are added only when present, dateTaken in the
   * comparable date format.
   */
  private void registerPicture(Picture picture) {
    PicturePo picturePo = PictureConverter.assemblePicturePoFromEntity(picture);
    PicturePo savePicturePo = pictureRepository.save(picturePo);
    log.error("registerPicture: {}", picture);
    FeatureVectorPo featureVectorPo =
        FeatureVectorPo.builder()
            .id(savePicturePo.getId())
            .filterInfo(new HashMap<>(Map.of("documentId", picture.getDocumentId())))
            .features(picture.getFeature().toArray(Float[]::new))
            .build();
    if (picture.getDateTaken() != null) {
      featureVectorPo.addFilterItem(
          "dateTaken", picture.getDateTaken().format(DateUtil.COMPARABLE_FORMATTER));
    }
    if (picture.getLatitude() != null) {
      featureVectorPo.addFilterItem("latitude", picture.getLatitude());
    }
    if (picture.getLongitude() != null) {
      featureVectorPo.addFilterItem("longitude", picture.getLongitude());
    }
    luceneService.insertPicture(featureVectorPo);
  }

  /**
   * Handles every non-picture file: old chunks are removed, the embedding service parses the file,
   * embeddings are filled in, parent chunks are saved, and then child chunks and the document name
   * are written to one index collection. Parent chunks must be saved before the children, because
   * each child row stores its parent's database id.
   */
  private void parsePdfFile(Document document) {
    deleteChunkByDocumentId(document.getId());
    FileParseResponse fileParseResponse = embeddingService.parsePdfFile(document.getTargetPath());
    log.debug("File parse response:{}", JsonUtil.toJson(fileParseResponse));
    // A null or zero status means success; any other status aborts with the service's status and
    // message, and parseDocument then cleans up.
    if (!ObjectUtils.isEmpty(fileParseResponse.getStatus())
        && fileParseResponse.getStatus() != 0) {
      String message = fileParseResponse.getMessage();
      log.error("File parse error:{}", message);
      throw new ApplicationBaseException(fileParseResponse.getStatus(), message);
    }
    // Only the first parsed entry is used; an empty list throws here, which parseDocument treats
    // like any other failure.
    DocumentFeatureDto documentFeatureDto = fileParseResponse.getDocumentFeatureDtoList().get(0);
    // Fills pageContentEmb on the DTO's text entries in place before the features are assembled
    // from that DTO.
    retrieveEmbeddings(documentFeatureDto);
    log.debug("Get parsed document information:[{}]", documentFeatureDto.toString());
    // A missing preview file leaves the preview path null, which updateDocument stores as null.
    document.setPreviewPath(
        Optional.ofNullable(documentFeatureDto.getPreviewFile())
            .map(Path::of)
            .orElse(null));
    document.setTargetPath(document.getTargetPath());
    document.setDocName(documentFeatureDto.getDocName());
    document.setKeywords(documentFeatureDto.getKeywords());
    document.setKeywordsEmb(documentFeatureDto.getKeywordsEmb());
    document.setStatus(TaskStatus.COMPLETED);
    Map<Integer, ParentChunkPo> parentChunkPoMap =
        registerParentChunk(documentFeatureDto, document.getId());
    List<TextFeature> featureList =
        TextFeatureAssembler.assembleTextFeatureEntityFromResponse(documentFeatureDto);
    Optional
            .ofNullable(featureList)
            .ifPresent(list -> list.forEach(item -> item.setDocument(document)));
    // A null feature list skips both index writes, so the document gets neither chunk entries nor
    // a name entry.
    if (featureList != null) {
      log.debug(
          "Save document's chunk into db with target path:{}, id:{}.",
          document.getTargetPath(),
              document.getId());
      // Fetched once so the chunks and the document name land in the same collection.
      String collectionName = luceneService.getInsertingCollection();
      registerDocumentTextList(featureList, parentChunkPoMap, collectionName);
      registerDocumentInfo(document, collectionName);
    }

    log.debug(
        "Finished parsing document with id: {}, file name: {}",
        document.getId(),
        document.getFilePath());
  }

  /**
   * Returns without change for a null DTO or no text entries. Texts are sent in batches of 16, and
   * the returned embeddings are appended batch by batch and assigned back by position, so the i-th
   * embedding goes to the i-th text entry. Example: 40 texts form batches of indices 0–15, 16–31
   * and 32–39, giving three service calls.
   */
  private void retrieveEmbeddings(DocumentFeatureDto documentFeatureDto) {
    if (Objects.isNull(documentFeatureDto) || documentFeatureDto.getTextInfoList().isEmpty()) {
      return;
    }
    List<String> textList =
        documentFeatureDto.getTextInfoList().stream().map(TextResponse::getPageContent).toList();
    // Request embeddings in batches of this many texts
    final int batchSize = 16;
    // Grouping by index / batchSize puts indices 0–15 under key 0, 16–31 under key 1, and so on;
    // each group is then mapped back to its texts.
    List<List<String>> textParts =
        IntStream.range(0, textList.size())
            .boxed()
            .collect(Collectors.groupingBy(index -> index / batchSize))
            .values()
            .stream()
            .map(indices -> indices.stream().map(textList::get).collect(Collectors.toList()))
            .toList();
    List<List<Float>> embList = new ArrayList<>();
    textParts.forEach(list -> embList.addAll(llmService.getAllSentenceEmbedding(list)));
    // Bounded by the number of embeddings returned, which is expected to equal the number of text
    // entries, one per text in order.
    for (int i = 0; i < embList.size(); i++) {
      documentFeatureDto.getTextInfoList().get(i).setPageContentEmb(embList.get(i));
    }
  }

  /**
   * Saves one row per parent chunk with its chunk number, text and bbox as JSON, and returns the
   * saved rows keyed by chunk number. A null DTO or parent list saves nothing and yields an empty
   * map; two parents with the same chunk number make toMap throw IllegalStateException.
   */
  private Map<Integer, ParentChunkPo> registerParentChunk(
          DocumentFeatureDto documentFeatureDto, Long id) {
    List<TextResponse> parentChunks =
            Optional.ofNullable(documentFeatureDto)
                    .map(DocumentFeatureDto::getParentChunks)
                    .orElse(List.of());
    List<ParentChunkPo> parentChunkPos = new ArrayList<>();
    for (TextResponse chunk : parentChunks) {
      ParentChunkPo parentChunkPo =
              ParentChunkPo.builder()
                      .datetime(LocalDateTime.now())
                      .documentId(id)
                      .chunkNum(chunk.getMetaData().getChunkNum())
                      .text(chunk.getPageContent())
                      .bbox(JsonUtil.toJson(chunk.getMetaData().getBbox()))
                      .build();
      parentChunkPos.add(parentChunkPo);
    }
    // The saved rows are used for the map so that their generated ids are available to
    // registerDocumentTextList.
    parentChunkPos = parentChunkRepository.saveAll(parentChunkPos);
    return parentChunkPos.stream()
            .collect(Collectors.toMap(ParentChunkPo::getChunkNum, e -> e));
  }

  /**
   * Removes a document's text rows, parent chunks, name entry and full-text entries. All four
   * deletions run only when the document has at least one text row, so a document without text
   * rows keeps its parent chunks and name entry.
   */
  private void deleteChunkByDocumentId(Long documentId) {
    List<TextMessagePo> textMessages = textRepository.getByDocumentId(documentId);
    List<Long> textIdList =
        Optional.ofNullable(textMessages)
            .map(
                list ->
                    list.stream()
                        .filter(Objects::nonNull)
                        .map(TextMessagePo::getId)
                        .collect(Collectors.toList()))
            .orElse(new ArrayList<>());
    List<TextMessage> messages =
        Optional.ofNullable(textMessages)
            .map(
                list ->
                    list.stream()
                        .filter(Objects::nonNull)
                        .map(
                            t ->
                                TextMessage.builder()
                                    .id(t.getId())
                                    .vectorShard(t.getVectorShard())
                                    .build())
                        .collect(Collectors.toList()))
            .orElse(new ArrayList<>());
    if (!textIdList.isEmpty()) {
      // Database rows are removed before the index entries; inside parseDocument's transaction a
      // later failure rolls back the database deletes.
      textRepository.deleteByDocumentId(documentId);
      parentChunkRepository.deleteByDocumentId(documentId);
      luceneService.deleteDocName(documentId);
      luceneService.deleteFullText(textIdList);
    }
  }

  /**
   * Builds one index entry and one text row per chunk, skipping chunks that FormatUtil.ignoreChunk
   * rejects, saves the rows, then copies each row's id onto its index entry so index hits can be
   * loaded back as text rows. Every chunk's parent chunk number must be a key of parentChunkPoMap,
   * because the parent's id is read from it.
   */
  private void registerDocumentTextList(
          List<TextFeature> featureList, Map<Integer, ParentChunkPo> parentChunkPoMap, String collectionName) {
    Map<TextMessagePo, FeatureVectorPo> textMessageMap = new HashMap<>();
    for (TextFeature textFeature : featureList) {
      String text = textFeature.getText();
      if (FormatUtil.ignoreChunk(text)) {
        log.info("chunks include " + text + ", ignore it");
        continue;
      }
      log.debug("Store text: {}", text);
      String attribute = "{}";
      JSONObject attributeJson = new JSONObject();
      // documentId is first stored as a Long here and replaced by its string form after the rows
      // are saved.
      FeatureVectorPo featureVectorPo =
              FeatureVectorPo.builder()
                      .text(text)
                      .filterInfo(
                              new HashMap<>(
                                      Map.of(
                                              "documentId",
                                              textFeature.getDocument().getId(),
                                              "timestamp",
                                              LocalDateTime.now()
                                                      .format(DateUtil.COMPARABLE_FORMATTER),
                                              "attribute",
                                              attributeJson.toJSONString())))
                      .features(textFeature.getTextEmb().toArray(Float[]::new))
                      .build();
      TextMessagePo textMessagePo =
              TextMessagePo.builder()
                      .text(text)
                      .feature(Arrays.toString(textFeature.getTextEmb().toArray(Float[]::new)))
                      .groupJson(FormatUtil.addBrackets(Collections.singletonList(null)))
                      .bbox(JsonUtil.toJson(textFeature.getBbox()))
                      .chunkNum(textFeature.getChunkNum())
                      .properties(JsonUtil.toJson(textFeature.getProperties()))
                      .page(textFeature.getPage())
                      .chunkKeywords(
                              Strings.join(textFeature.getChunkKeywords(), '|'))
                      .docName(textFeature.getDocument().getDocName())
                      .datetime(LocalDateTime.now())
                      .extension(
                              FormatUtil.getFileExtension(
                                      textFeature.getDocument().getTargetPath()))
                      .parentId(parentChunkPoMap.get(textFeature.getParentChunkNum()).getId())
                      .attribute(attribute)
                      .documentId(textFeature.getDocument().getId())
                      .languageType(textFeature.getLanguageType().toString())
                      .build();
      log.debug("put TextMessagePo: [{}]", textMessagePo.toString());
      textMessageMap.put(textMessagePo, featureVectorPo);
    }
    // Rows are saved before the index is written so their ids exist when the stream below copies
    // them.
    textRepository.saveAll(new ArrayList<>(textMessageMap.keySet()));
    List<FeatureVectorPo> registerMessagePos =
            textMessageMap.entrySet()
                    .stream()
                    .peek(entry -> entry.getValue().setId(entry.getKey().getId()))
                    .peek(entry -> entry.getValue().addFilterItem("documentId", entry.getKey().getDocumentId().toString()))
                    .peek(entry -> entry.getValue().addFilterItem("extension", entry.getKey().getExtension()))
                    .peek(entry -> entry.getValue().addFilterItem("languageType", entry.getKey().getLanguageType().toLowerCase()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
    luceneService.registerFullText(registerMessagePos, collectionName);
  }

  /**
   * Copies the in-memory document back onto its stored row. Empty error descriptions and preview
   * paths become null, null keywords become an empty string, and a list such as ["a", "b"] is
   * stored as "a|b". Folder and file name are lowercased from the file path, matching how
   * addDocumentByPath stores them. The priority column is left unchanged.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void updateDocument(Document document) {
    DocumentPo documentPo = documentRepository.getById(document.getId());
    documentPo.setErrorDescription(
        !ObjectUtils.isEmpty(document.getErrorDescription())
            ? document.getErrorDescription()
            : null);
    documentPo.setPreviewPath(
        !ObjectUtils.isEmpty(document.getPreviewPath())
            ? document.getPreviewPath().toString()
            : null);
    documentPo.setDocName(document.getDocName());
    documentPo.setTargetPath(document.getTargetPath());
    documentPo.setTargetLastEditTime(document.getTargetLastModifyTime());
    documentPo.setFolder(document.getFilePath().getParent().toString().toLowerCase());
    documentPo.setFileName(document.getFilePath().getFileName().toString().toLowerCase());
    documentPo.setEditTime(LocalDateTime.now());
    documentPo.setFileMd5(document.getMd5());
    documentPo.setStatus(document.getStatus().name());
    documentPo.setEditTime(LocalDateTime.now());
    documentPo.setKeywords(
        String.join(
            "|",
            document.getKeywords() == null ? Collections.emptyList() : document.getKeywords()));
    try {
      // The link's last-modified time is read again from disk, so a later check can compare it
      // with the file.
      if (document.getFilePath() != null) {
        documentPo.setLinkLastEditTime(
            LocalDateTime.ofInstant(
                Files.getLastModifiedTime(document.getFilePath()).toInstant(),
                ZoneId.systemDefault()));
      }
      documentRepository.save(documentPo);
    } catch (IOException e1) {
      log.error("Failed to get last modify time of file: {}", document.getFilePath());
      log.error("Get exception:", e1);
      throw new ApplicationBaseException(ExceptionEnum.UPDATE_DOCUMENT_FAILED, e1);
    } catch (Exception e2) {
      log.error("Save document failed.", e2);
      throw new ApplicationBaseException(ExceptionEnum.UPDATE_DOCUMENT_FAILED, e2);
    }
  }

  /**
   * Deletes each listed document together with its text, parent chunks, index entries and
   * pictures. If the lock is already held, the call returns without deleting anything. Any
   * exception is logged and thrown on, so the database deletes of this call are rolled back.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public void deleteDocumentByPathList(List<String> pathList) {
    boolean locked = false;
    try {
      if (reentrantLock.tryLock()) {
        locked = true;
        Optional.ofNullable(pathList)
                .ifPresent(
                        list ->
                                list.stream()
                                        .filter(Objects::nonNull)
                                        .forEach(
                                                item -> {
                                                  // Each path is split into a lowercased folder and
                                                  // file name, the same key that addDocumentByPath
                                                  // stores.
                                                  Path path = Path.of(item);
                                                  DocumentPo documentPo =
                                                          documentRepository.getByFolderAndFileName(
                                                                  path.getParent().toString().toLowerCase(),
                                                                  path.getFileName().toString().toLowerCase());
                                                  // An unknown path returns from this lambda only, so
                                                  // the remaining paths are still processed.
                                                  if (documentPo == null) {
                                                    return;
                                                  }
                                                  documentRepository.deleteById(documentPo.getId());
                                                  List<TextMessagePo> textMessages =
                                                          textRepository.getByDocumentId(documentPo.getId());
                                                  List<Long> textIdList =
                                                          Optional.ofNullable(textMessages)
                                                                  .map(
                                                                          textList ->
                                                                                  textList.stream()
                                                                                          .filter(Objects::nonNull)
                                                                                          .map(TextMessagePo::getId)
                                                                                          .collect(Collectors.toList()))
                                                                  .orElse(new ArrayList<>());
                                                  List<TextMessage> messages =
                                                          Optional.ofNullable(textMessages)
                                                                  .map(
                                                                          textList ->
                                                                                  textList.stream()
                                                                                          .filter(Objects::nonNull)
                                                                                          .map(
                                                                                                  t ->
                                                                                                          TextMessage.builder()
                                                                                                                  .id(t.getId())
                                                                                                                  .vectorShard(
                                                                                                                          t.getVectorShard())
                                                                                                                  .build())
                                                                                          .collect(Collectors.toList()))
                                                                  .orElse(new ArrayList<>());
                                                  // Text rows, parent chunks and their index entries
                                                  // are deleted only when text rows were found;
                                                  // pictures are always checked below.
                                                  if (!textIdList.isEmpty()) {
                                                    textRepository.deleteByDocumentId(documentPo.getId());
                                                    parentChunkRepository.deleteByDocumentId(documentPo.getId());
                                                    luceneService.deleteFullText(textIdList);
                                                    luceneService.deleteDocName(documentPo.getId());
                                                  }
                                                  deletePictureRelated(documentPo.getId());
                                                }));
      }
    } catch (Exception e) {
      log.error("delete documents failed.", e);
      throw e;
    } finally {
      // Unlocks at method exit, which is before the surrounding transaction commits, unlike
      // priorityLock.
      if (locked) {
        reentrantLock.unlock();
      }
    }
  }

  /**
   * Removes picture entries from the index collection "picture" by picture id, then the picture
   * rows; with no pictures the id list is empty.
   */
  private void deletePictureRelated(Long documentId) {
    List<PicturePo> picturePoList = pictureRepository.getByDocumentId(documentId);
    List<Long> pictureIdList =
            Optional.ofNullable(picturePoList)
                    .map(
                            pictureList ->
                                    pictureList.stream()
                                            .filter(Objects::nonNull)
                                            .map(PicturePo::getId)
                                            .collect(Collectors.toList()))
                    .orElse(new ArrayList<>());
    luceneService.deleteTextById(pictureIdList, "picture");
    pictureRepository.deleteByDocumentId(documentId);
  }

  /**
   * Reads one row by id and turns it into a document inside a transaction.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRED)
  public Document getDocumentById(Long documentId) {
    DocumentPo documentPo = documentRepository.getById(documentId);
    return DocumentAssembler.assembleDocumentFromPersist(documentPo);
  }

  /**
   * Looks the row up by the lowercased folder and file name, so callers may pass a path in any
   * letter case.
   */
  @Override
  public Document getDocumentByPath(Path path) {
    DocumentPo documentPo =
        documentRepository.getByFolderAndFileName(
            path.getParent().toString().toLowerCase(), path.getFileName().toString().toLowerCase());
    return DocumentAssembler.assembleDocumentFromPersist(documentPo);
  }

  @Override
  public List<Document> getDocumentsByPathList(List<String> pathList) {
    // Each path is normalised through Paths.get and lowercased, for example "C:\Docs\A.PDF"
    // becomes "c:\docs\a.pdf". A null list passes null to the repository.
    List<String> lowerPathList =
        Optional.ofNullable(pathList)
            .map(
                list ->
                    list.stream()
                        .filter(Objects::nonNull)
                        .map(Paths::get)
                        .map(Path::toString)
                        .map(String::toLowerCase)
                        .collect(Collectors.toList()))
            .orElse(null);
    log.info("lowerPathList={}", lowerPathList);
    List<DocumentPo> documentPoList = documentRepository.getByPathList(lowerPathList);
    // A null repository result is returned as null; null rows inside the list are skipped.
    return Optional.ofNullable(documentPoList)
        .map(
            list ->
                list.stream()
                    .filter(Objects::nonNull)
                    .map(DocumentAssembler::assembleDocumentFromPersist)
                    .collect(Collectors.toList()))
        .orElse(null);
  }

  @Override
  public List<Document> getAllDocumentsByFolder(Path folder) {
    // Matches the folder string in the lowercased form used when rows are stored.
    List<DocumentPo> documentPoList = documentRepository.findByFolder(folder.toString().toLowerCase());
    return Optional.ofNullable(documentPoList)
             .map(
                 list ->
                     list.stream()
                         .filter(Objects::nonNull)
                         .map(DocumentAssembler::assembleDocumentFromPersist)
                         .collect(Collectors.toList()))
             .orElse(null);
  }

  @Override
  public List<Document> getAllDocumentsByFolderStartsWith(Path folder) {
    List<DocumentPo> documentPoList = documentRepository.findAllByFolderStartsWith(folder.toString().toLowerCase());
    // The query matches the folder string by prefix, so documents of a sibling folder whose name
    // begins with the same characters are dropped here.
    return Optional.ofNullable(documentPoList)
             .map(
                 list ->
                     list.stream()
                             .filter(Objects::nonNull)
                             .map(DocumentAssembler::assembleDocumentFromPersist)
                             .filter(document -> document.getFilePath().startsWith(folder))
                             .collect(Collectors.toList()))
             .orElse(null);
  }

  @Override
  public List<Document> getAllDocuments() {
    List<DocumentPo> documentPoList = documentRepository.findAll();
    return Optional
            .of(documentPoList)
            .map(
                    list ->
                            list.stream()
                                    .filter(Objects::nonNull)
                                    .map(DocumentAssembler::assembleDocumentFromPersist)
                                    .collect(Collectors.toList()))
            .orElse(null);
  }

  /**
   * The smallest priority value wins: ADDED rows get increasing values, and updateDocumentPriority
   * sets 0 to move a document ahead of them. Example: priorities 0, 3 and 5 return the row with 0.
   * An empty result returns null.
   */
  @Override
  public Document getHighestPriorityByStatus(TaskStatus status) {
    List<DocumentPo> parseTaskPoList = documentRepository.getByStatus(status.name());
    // Sorts the list returned by the repository in place.
    parseTaskPoList.sort(Comparator.comparing(DocumentPo::getPriority));
    return Optional
            .of(parseTaskPoList)
            .filter(lst -> !lst.isEmpty())
            .map(list -> DocumentAssembler.assembleDocumentFromPersist(list.get(0)))
            .orElse(null);
  }

  /**
   * Ranks whole documents by their best matching chunk. Hits are reordered into the index's order
   * and the first hit seen for each document supplies its rank and score. Example: hits t1 (doc A,
   * 0.9), t2 (doc B, 0.8), t3 (doc A, 0.7) give A with 0.9, then B with 0.8.
   */
  @Override
  @Transactional
  public KnowledgeBaseSearchResult matchDocument(SearchDocumentInfo info) {
    JSONObject filter = new JSONObject();
    if (info.getExtensionList() != null && !info.getExtensionList().isEmpty()) {
      filter.put("extension", info.getExtensionList());
    }
    List<Float> embedding = llmService.getSentenceEmbedding(info.getContent());
    List<VectorDbResult> vectorDBResults =
        luceneService.getVectorListByPointWithThreshold(embedding, info.getThreshold(), filter,null);
    // Index ids must be unique here; toMap throws on a duplicate id.
    Map<Long, VectorDbResult> scoreMap =
        vectorDBResults.stream()
            .collect(
                Collectors.toMap(
                    VectorDbResult::getId,
                    e -> e));
    List<Long> idList = new ArrayList<>();
    vectorDBResults.forEach(
        e -> {
          idList.add(e.getId());
        });
    List<TextMessagePo> textMessagePoList =
        textRepository.findAllById(idList).stream()
            .sorted(Comparator.comparingInt(e -> idList.indexOf(e.getId())))
            .toList();
    // LinkedHashMap keeps the order in which documents first appear, which is the order of their
    // best chunks.
    Map<Long, Long> map = new LinkedHashMap<>();
    for (TextMessagePo textMessage : textMessagePoList) {
      if (!map.containsKey(textMessage.getDocumentId())) {
        map.put(textMessage.getDocumentId(), textMessage.getId());
      }
    }
    List<Document> documentList = new ArrayList<>();
    for (Long id : map.keySet()) {
      Document document =
          DocumentAssembler.assembleDocumentFromPersist(documentRepository.getById(id));
      document.setScore(scoreMap.get(map.get(id)).getScore());
      documentList.add(document);
    }
    List<TextFeature> textFeatureList =
        textMessagePoList.stream().map(TextFeatureAssembler::assembleTextFeatureEntityFromPersist).toList();
    // The count is applied only when limiting is on and a count is given; docNum still reports the
    // number of documents before the limit.
    List<Document> limitedList =
        info.isLimit() && info.getCount() != null
            ? documentList.stream().limit(info.getCount()).toList()
            : documentList;
    List<Long> documentIds = limitedList.stream().map(Document::getId).toList();
    return KnowledgeBaseSearchResult.builder()
        .documents(limitedList)
        .docNum(documentList.size())
        .texts(
            info.isWithChunk()
                ? (info.isLimit()
                    ? textFeatureList.stream()
                        .filter(t -> documentIds.contains(t.getDocument().getId()))
                        .toList()
                    : textFeatureList)
                : Collections.emptyList())
        .build();
  }

  /**
   * Finds documents through their pictures: the query text is embedded for picture search, the
   * caller's filter and count go to the index, and each document takes the score of its first
   * picture in index order. No texts are attached and no further limit is applied.
   */
  @Override
  @Transactional
  public KnowledgeBaseSearchResult matchPicture(SearchDocumentInfo info) {
    List<Float> embedding = llmService.embPictureText(info.getContent());
    List<VectorDbResult> vectorDBResults =
        luceneService.getPictureVectorListByPointWithThreshold(embedding, info.getThreshold(), info.getFilter(), info.getCount());
    Map<Long, VectorDbResult> scoreMap =
            vectorDBResults.stream()
                    .collect(
                            Collectors.toMap(
                                    VectorDbResult::getId,
                                    e -> e));
    List<Long> idList = new ArrayList<>();
    vectorDBResults.forEach(
            e -> {
              idList.add(e.getId());
            });
    List<PicturePo> picturePoList =
            pictureRepository.findAllById(idList).stream()
                    .sorted(Comparator.comparingInt(e -> idList.indexOf(e.getId())))
                    .toList();
    Map<Long, Long> map = new LinkedHashMap<>();
    for (PicturePo picturePo : picturePoList) {
      if (!map.containsKey(picturePo.getDocumentId())) {
        map.put(picturePo.getDocumentId(), picturePo.getId());
      }
    }
    List<Document> documentList = new ArrayList<>();
    for (Long id : map.keySet()) {
      Document document =
              DocumentAssembler.assembleDocumentFromPersist(documentRepository.getById(id));
      document.setScore(scoreMap.get(map.get(id)).getScore());
      documentList.add(document);
    }
    return KnowledgeBaseSearchResult.builder()
            .documents(documentList)
            .docNum(documentList.size())
            .build();
  }

  /**
   * Searches the document-name index for at most 10 hits within the given extensions. An empty hit
   * list returns an empty document list with docNum unset. Ids the repository does not return are
   * dropped, and the remaining documents keep the index's order and scores.
   */
  @Override
  public KnowledgeBaseSearchResult matchDocName(SearchDocumentInfo info) {
    List<VectorDbResult> docNameList =
        luceneService.getDocNameSearchResult(info.getContent(), 10, info.getExtensionList());
    if (docNameList.isEmpty()) {
      return KnowledgeBaseSearchResult.builder()
          .documents(Collections.emptyList())
          .build();
    }
    List<Long> docIdList =
        docNameList.stream().map(VectorDbResult::getId).collect(Collectors.toList());
    List<DocumentPo> documentList = documentRepository.findAllById(docIdList);
    Map<Long, Float> score =
        docNameList.stream()
            .collect(Collectors.toMap(VectorDbResult::getId, VectorDbResult::getScore));
    List<Document> documents =
        documentList.stream()
            .map(DocumentAssembler::assembleDocumentFromPersist)
            .peek(t -> t.setScore(score.get(t.getId())))
            .sorted(Comparator.comparingInt(e -> docIdList.indexOf(e.getId())))
            .toList();
    return KnowledgeBaseSearchResult.builder().documents(documents).docNum(documents.size()).build();
  }

  /**
   * Writes the document's name entry into the given collection, which parsePdfFile uses for the
   * chunks as well.
   */
  private void registerDocumentInfo(Document document, String collectionName) {
    luceneService.registerDocName(document, collectionName);
  }

  @Override
  public Integer estimateSearchTime(SearchDocumentInfo info) {
    textRepository.findAll().size();
    return null;
  }

  /**
   * Document ids become strings so they match the string documentId stored with each chunk. With a
   * null or empty id list no filter is used and all documents are searched. Results are re-sorted
   * by chunk number.
   */
  @Override
  public List<TextFeature> searchRelevantTextByDoc(
      String content, List<Long> documentIdList, Float threshold, Integer topK) {
    JSONObject filter = null;
    if (Objects.nonNull(documentIdList) && !documentIdList.isEmpty()) {
      List<String> list = documentIdList.stream().map(e -> e + "").toList();
      filter = new JSONObject();
      filter.put("documentId", list);
    }
    List<TextFeature> textFeatures =
        searchRelevantTextUsingFilter(content, filter, threshold, topK);
    return textFeatures.stream().sorted(Comparator.comparingInt(TextFeature::getChunkNum)).toList();
  }

  /**
   * A null or empty extension list searches every extension; results keep the order of
   * searchRelevantTextUsingFilter.
   */
  @Override
  public List<TextFeature> searchRelevantTextByExtension(
      String content, List<String> extensionList, Float threshold, Integer topK) {
    JSONObject filter = null;
    if (Objects.nonNull(extensionList) && !extensionList.isEmpty()) {
      filter = new JSONObject();
      filter.put("extension", extensionList);
    }
    return searchRelevantTextUsingFilter(content, filter, threshold, topK);
  }

  /**
   * Asks the index for 4 × topK candidates, so topK = 5 fetches up to 20. One chunk per parent is
   * kept, in the order the repository returns rows; ignoreSmallChunk then cuts the list, and each
   * remaining chunk gets its full document and its parent's text and bbox. The final list is
   * sorted back into the index's order.
   */
  private List<TextFeature> searchRelevantTextUsingFilter(
      String content, JSONObject filter, Float threshold, Integer topK) {
    List<Float> embedding = llmService.getSentenceEmbedding(content);
    List<Long> idList =
        luceneService.getVectorListByPointWithThreshold(embedding, threshold, filter, 4 * topK).stream()
            .map(VectorDbResult::getId)
            .toList();
    if (Objects.isNull(idList) || idList.isEmpty()) {
      return Collections.emptyList();
    } else {
      List<TextFeature> textMessagePoListPrev =
          textRepository.findAllById(idList).stream()
              .map(TextFeatureAssembler::assembleTextFeatureEntityFromPersist)
              .toList();
      // Several child chunks can share a parent; keeping one per parent avoids returning the same
      // parent text twice.
      Set<Long> parentIds = new HashSet<>();
      List<TextFeature> textMessages = new ArrayList<>();
      for (TextFeature textFeature : textMessagePoListPrev) {
        if (!parentIds.contains(textFeature.getParentId())) {
          textMessages.add(textFeature);
          parentIds.add(textFeature.getParentId());
        }
      }
      List<Long> documentIdList =
          textMessages.stream().map(e -> e.getDocument().getId()).distinct().toList();
      Map<Long, DocumentPo> documentMap =
          documentRepository.findAllById(documentIdList).stream()
              .collect(Collectors.toMap(DocumentPo::getId, i -> i));
      List<ParentChunkPo> parentChunkPoList =
          parentChunkRepository.findAllById(
              textMessages.stream().map(TextFeature::getParentId).toList());
      Map<Long, ParentChunkPo> parentChunkMap =
          parentChunkPoList.stream()
              .collect(Collectors.toMap(ParentChunkPo::getId, t -> t));
      // Runs before the parent text is swapped in, so word counts are taken from the child chunk
      // texts.
      textMessages = ignoreSmallChunk(textMessages, topK);
      return textMessages.stream()
          .peek(
              i ->
                  i.setDocument(
                      DocumentAssembler.assembleDocumentFromPersist(
                          documentMap.get(i.getDocument().getId()))))
          .peek(i -> i.setText(parentChunkMap.get(i.getParentId()).getText()))
          .peek(
              i ->
                  i.setBbox(
                      JsonUtil.readValueWithNull(
                              parentChunkMap.get(i.getParentId()).getBbox(),
                              new TypeReference<List<List<Float>>>() {})
                          .orElse(null)))
          .peek(e -> log.debug("relative chunk: {}", e))
          .sorted(Comparator.comparingInt(e -> idList.indexOf(e.getId())))
          .toList();
    }
  }

  /**
   * Builds the filter from whichever arguments are given: extensions, document ids as strings and
   * the language type. An empty filter is passed when none is given. innerHybridSearch picks the
   * threshold under the language type's name, or under "OTHER" when no language type is set.
   */
  @Override
  public List<TextFeature> searchRelevantTextByExtensionAndDocHybrid(
      String content,
      LanguageType languageType,
      List<String> extensionList,
      List<Long> docList,
      Map<String, Float> thresholds,
      Integer topK) {
    JSONObject filter = new JSONObject();
    if (Objects.nonNull(extensionList) && !extensionList.isEmpty()) {
      filter.put("extension", extensionList);
    }
    if (Objects.nonNull(docList) && !docList.isEmpty()) {
      filter.put("documentId", docList.stream().map(Objects::toString).toList());
    }
    if (Objects.nonNull(languageType)) {
      filter.put("languageType", languageType);
    }
    return innerHybridSearch(content, filter, thresholds, topK);
  }

  /**
   * Runs the hybrid search and returns its stages under the keys "vector", "bm25" and "hybrid".
   * The language is detected from the query to pick the threshold. When the vector search finds
   * nothing the map is returned empty, without a full-text search. Embeddings are cleared on the
   * returned chunks.
   */
  @Override
  public Map<String, List<TextFeature>> searchRelevantTextByExtensionAndDocHybridForTest(
          String content,
          List<String> extensionList,
          List<Long> docList,
          Map<String, Float> thresholds,
          Integer topK) {
    Map<String, List<TextFeature>> res = new HashMap<>();
    LanguageType languageType = TextUtil.analyzeLanguage(content);
    List<Float> embedding = llmService.getSentenceEmbedding(content);
    JSONObject filter = new JSONObject();
    if (extensionList != null && !extensionList.isEmpty()) {
      filter.put("extension", extensionList);
    }
    if (docList != null && !docList.isEmpty()) {
      filter.put("documentId", docList.stream().map(Object::toString).toList());
    }
    List<VectorDbResult> pointList = luceneService.getVectorListByPointWithThreshold(embedding, thresholds.get(languageType.toString()), filter, 4 * topK);
    if (Objects.isNull(pointList) || pointList.isEmpty()) {
      return res;
    }
    List<VectorDbResult> fullTextPointList = luceneService.getFullTextSearchResult(content, 4 * topK, filter);
    List<TextFeature> vectorTextFeatureList =
            textRepository.findAllById(pointList.stream().map(VectorDbResult::getId).toList()).stream()
                    .map(TextFeatureAssembler::assembleTextFeatureEntityFromPersist)
                    .toList();
    List<TextFeature> fullTextFeatureList =
            textRepository.findAllById(fullTextPointList.stream().map(VectorDbResult::getId).toList()).stream()
                    .map(TextFeatureAssembler::assembleTextFeatureEntityFromPersist)
                    .toList();
    Map<Long, VectorDbResult> pointMap =
            pointList.stream().collect(Collectors.toMap(VectorDbResult::getId, t -> t));
    Map<Long, VectorDbResult> fullTextPointMap =
            fullTextPointList.stream().collect(Collectors.toMap(VectorDbResult::getId, t -> t));
    // Each chunk takes the score of its index hit, and each list is sorted with the highest score
    // first before reranking.
    vectorTextFeatureList.forEach(e -> e.setScore(pointMap.get(e.getId()).getScore()));
    vectorTextFeatureList = vectorTextFeatureList.stream().sorted((a,b)->Float.compare(b.getScore(), a.getScore())).toList();
    fullTextFeatureList.forEach(e -> e.setScore(fullTextPointMap.get(e.getId()).getScore()));
    fullTextFeatureList = fullTextFeatureList.stream().sorted((a,b)->Float.compare(b.getScore(), a.getScore())).toList();
    vectorTextFeatureList.forEach(t -> t.setTextEmb(List.of()));
    fullTextFeatureList.forEach(t -> t.setTextEmb(List.of()));
    res.put("vector", vectorTextFeatureList);
    res.put("bm25", fullTextFeatureList);
    // Reranks with a fixed factor of 0.51 and keeps at most 4 × topK chunks, the same as
    // innerHybridSearch.
    List<TextFeature> reRankList =
            luceneService
                    .getRelativeScoreReRankList(content, vectorTextFeatureList, fullTextFeatureList, 0.51f)
                    .stream()
                    .limit(topK * 4)
                    .toList();
    reRankList.forEach(t -> t.setTextEmb(List.of()));
    log.info("reRankList: " + JSON.toJSONString(reRankList));
    List<ParentChunkPo> parentChunkPoList =
            parentChunkRepository.findAllById(reRankList.stream().map(TextFeature::getParentId).toList());
    Map<Long, ParentChunkPo> parentChunkMap =
            parentChunkPoList.stream()
                    .collect(Collectors.toMap(ParentChunkPo::getId, t -> t));
    Set<Long> parentIds = new HashSet<>();
    List<TextFeature> textMessages = new ArrayList<>();
    // Walks the reranked order, so the highest ranked child of each parent is the one kept.
    for (TextFeature textFeature : reRankList) {
      if (!parentIds.contains(textFeature.getParentId())) {
        textMessages.add(textFeature);
        parentIds.add(textFeature.getParentId());
      }
    }
    Map<Long, DocumentPo> documentPoMap =
            Optional.of(textMessages)
                    .map(list -> list.stream().map(e -> e.getDocument().getId()).collect(Collectors.toSet()))
                    .map(documentRepository::findAllById)
                    .map(
                            documentPoList ->
                                    documentPoList.stream()
                                            .collect(Collectors.toMap(DocumentPo::getId, Function.identity())))
                    .orElse(new HashMap<>());
    // The final hybrid list holds at most topK chunks, each carrying its parent's text and its
    // full document.
    List<TextFeature> hybrid =
            Optional.of(textMessages)
                    .map(e -> e.stream()
                            .peek(item -> item.setDocument(DocumentAssembler.assembleDocumentFromPersist(documentPoMap.get(item.getDocument().getId()))))
                            .peek(item -> item.setText(parentChunkMap.get(item.getParentId()).getText()))
                            .limit(topK)
                            .toList()
                    )
                    .orElse(List.of());
    res.put("hybrid", hybrid);
    return res;
  }

  /**
   * Like innerHybridSearch, but the rerank factor comes from the caller, the reranked list is not
   * capped at 4 × topK, small chunks are not filtered, and each document's file name is set from
   * its target path. It also carries on when the vector search finds nothing.
   */
  @Override
  public List<TextFeature> hybridSearchForTest(String content, Float factor, Map<String, Float> thresholds, Integer topK, List<Long> docList) {
    LanguageType languageType = TextUtil.analyzeLanguage(content);
    List<Float> embedding = llmService.getSentenceEmbedding(content);
    JSONObject filter = new JSONObject();
    if (docList != null && !docList.isEmpty()) {
      filter.put("documentId", docList.stream().map(Object::toString).toList());
    }
    List<VectorDbResult> pointList = luceneService.getVectorListByPointWithThreshold(embedding, thresholds.get(languageType.toString()), filter, 4 * topK);
    List<VectorDbResult> fullTextPointList = luceneService.getFullTextSearchResult(content, 4 * topK, filter);
    List<TextFeature> vectorTextFeatureList =
            textRepository.findAllById(pointList.stream().map(VectorDbResult::getId).toList()).stream()
                    .map(TextFeatureAssembler::assembleTextFeatureEntityFromPersist)
                    .toList();
    List<TextFeature> fullTextFeatureList =
            textRepository.findAllById(fullTextPointList.stream().map(VectorDbResult::getId).toList()).stream()
                    .map(TextFeatureAssembler::assembleTextFeatureEntityFromPersist)
                    .toList();
    Map<Long, VectorDbResult> pointMap =
            pointList.stream().collect(Collectors.toMap(VectorDbResult::getId, t -> t));
    Map<Long, VectorDbResult> fullTextPointMap =
            fullTextPointList.stream().collect(Collectors.toMap(VectorDbResult::getId, t -> t));
    vectorTextFeatureList.forEach(e -> e.setScore(pointMap.get(e.getId()).getScore()));
    vectorTextFeatureList = vectorTextFeatureList.stream().sorted((a,b)->Float.compare(b.getScore(), a.getScore())).toList();
    fullTextFeatureList.forEach(e -> e.setScore(fullTextPointMap.get(e.getId()).getScore()));
    fullTextFeatureList = fullTextFeatureList.stream().sorted((a,b)->Float.compare(b.getScore(), a.getScore())).toList();
    List<TextFeature> reRankList =
            luceneService
                    .getRelativeScoreReRankList(content, vectorTextFeatureList, fullTextFeatureList, factor)
                    .stream()
                    .toList();
    log.info("reRankList: " + JSON.toJSONString(reRankList));
    List<ParentChunkPo> parentChunkPoList =
            parentChunkRepository.findAllById(reRankList.stream().map(TextFeature::getParentId).toList());
    Map<Long, ParentChunkPo> parentChunkMap =
            parentChunkPoList.stream()
                    .collect(Collectors.toMap(ParentChunkPo::getId, t -> t));
    Set<Long> parentIds = new HashSet<>();
    List<TextFeature> textMessages = new ArrayList<>();
    for (TextFeature textFeature : reRankList) {
      if (!parentIds.contains(textFeature.getParentId())) {
        textMessages.add(textFeature);
        parentIds.add(textFeature.getParentId());
      }
    }
    Map<Long, DocumentPo> documentPoMap =
            Optional.of(textMessages)
                    .map(list -> list.stream().map(e -> e.getDocument().getId()).collect(Collectors.toSet()))
                    .map(documentRepository::findAllById)
                    .map(
                            documentPoList ->
                                    documentPoList.stream()
                                            .collect(Collectors.toMap(DocumentPo::getId, Function.identity())))
                    .orElse(new HashMap<>());
    return Optional.of(textMessages)
            .map(e -> e.stream()
                    .peek(item -> item.setDocument(DocumentAssembler.assembleDocumentFromPersist(documentPoMap.get(item.getDocument().getId()))))
                    .peek(item -> item.setText(parentChunkMap.get(item.getParentId()).getText()))
                    .peek(item -> item.getDocument().setFileName(Path.of(item.getDocument().getTargetPath()).getFileName().toString()))
                    .limit(topK)
                    .toList()
            )
            .orElse(List.of());
  }

  /**
   * Combines a vector search and a full-text search, each asking for 4 × topK hits. Each list is
   * scored and sorted, reranked by the Lucene service with factor 0.51 and capped at 4 × topK. One
   * chunk per parent is kept, in rerank order; ignoreSmallChunk and a final topK limit then give
   * the result, with parent text, bbox and full documents attached. An empty vector result returns
   * an empty list without a full-text search.
   */
  private List<TextFeature> innerHybridSearch(
      String content, JSONObject filter, Map<String, Float> thresholds, Integer topK) {
    List<Float> embedding = llmService.getSentenceEmbedding(content);
    // The threshold is chosen by the language type's name in the filter, or by the key "OTHER"
    // when the filter has no language type.
    List<VectorDbResult> pointList =
        luceneService.getVectorListByPointWithThreshold(
            embedding, thresholds.get(filter.get("languageType")==null ? "OTHER" : filter.get("languageType").toString()), filter, 4 * topK);
    if (Objects.isNull(pointList) || pointList.isEmpty()) {
      return Collections.emptyList();
    }
    List<VectorDbResult> fullTextPointList =
        luceneService.getFullTextSearchResult(content, 4 * topK, filter);
    List<TextFeature> vectorTextFeatureList =
        textRepository.findAllById(pointList.stream().map(VectorDbResult::getId).toList()).stream()
            .map(TextFeatureAssembler::assembleTextFeatureEntityFromPersist)
            .toList();
    List<TextFeature> fullTextFeatureList =
        textRepository.findAllById(fullTextPointList.stream().map(VectorDbResult::getId).toList()).stream()
            .map(TextFeatureAssembler::assembleTextFeatureEntityFromPersist)
            .toList();
    Map<Long, VectorDbResult> pointMap =
        pointList.stream().collect(Collectors.toMap(VectorDbResult::getId, t -> t));
    Map<Long, VectorDbResult> fullTextPointMap =
        fullTextPointList.stream().collect(Collectors.toMap(VectorDbResult::getId, t -> t));
    vectorTextFeatureList.forEach(e -> e.setScore(pointMap.get(e.getId()).getScore()));
    vectorTextFeatureList = vectorTextFeatureList.stream().sorted((a,b)->Float.compare(b.getScore(), a.getScore())).toList();
    fullTextFeatureList.forEach(e -> e.setScore(fullTextPointMap.get(e.getId()).getScore()));
    fullTextFeatureList = fullTextFeatureList.stream().sorted((a,b)->Float.compare(b.getScore(), a.getScore())).toList();
    List<TextFeature> reRankList =
            luceneService
                    .getRelativeScoreReRankList(content, vectorTextFeatureList, fullTextFeatureList, 0.51f)
                    .stream()
                    .limit(topK * 4)
                    .toList();
    log.info("reRankList: " + JSON.toJSONString(reRankList));
    List<ParentChunkPo> parentChunkPoList =
            parentChunkRepository.findAllById(reRankList.stream().map(TextFeature::getParentId).toList());
    Map<Long, ParentChunkPo> parentChunkMap =
            parentChunkPoList.stream()
                    .collect(Collectors.toMap(ParentChunkPo::getId, t -> t));
    Set<Long> parentIds = new HashSet<>();
    List<TextFeature> textMessages = new ArrayList<>();
    for (TextFeature textFeature : reRankList) {
      if (!parentIds.contains(textFeature.getParentId())) {
        textMessages.add(textFeature);
        parentIds.add(textFeature.getParentId());
      }
    }
    Map<Long, DocumentPo> documentPoMap =
        Optional.of(textMessages)
            .map(list -> list.stream().map(e -> e.getDocument().getId()).collect(Collectors.toSet()))
            .map(documentRepository::findAllById)
            .map(
                documentPoList ->
                    documentPoList.stream()
                        .collect(Collectors.toMap(DocumentPo::getId, Function.identity())))
            .orElse(new HashMap<>());
    textMessages = ignoreSmallChunk(textMessages, topK);
    return Optional.of(textMessages)
            .map(e -> e.stream()
            .peek(item -> item.setDocument(DocumentAssembler.assembleDocumentFromPersist(documentPoMap.get(item.getDocument().getId()))))
            .peek(item -> item.setText(parentChunkMap.get(item.getParentId()).getText()))
            .peek(i -> i.setBbox(JsonUtil.readValueWithNull(parentChunkMap.get(i.getParentId()).getBbox(), new TypeReference<List<List<Float>>>() {}).orElse(null)))
            .limit(topK)
            .toList())
            .orElse(List.of());
  }

  /**
   * Keeps chunks in order and counts only those with at least 20 words, stopping after the topK-th
   * such chunk; shorter chunks are kept but not counted. Example: topK 2 and word counts 5, 30, 8,
   * 25, 40 keep the first four chunks and stop at the one with 25.
   */
  private List<TextFeature> ignoreSmallChunk(List<TextFeature> textMessages, Integer topK){
    int num = 0;
    List<TextFeature> res =new ArrayList<>();
    for(TextFeature textFeature: textMessages){
      if(TextUtil.wordNum(textFeature.getText()) >= 20){
        num ++;
      }
      res.add(textFeature);
      if(num == topK){
        break;
      }
    }
    return res;
  }



  /**
   * Joins all chunk texts in chunk-number order with no separator between them.
   */
  @Override
  public String getDocumentContentById(Long id) {
    List<TextMessagePo> textMessagePoList = textRepository.getByDocumentId(id);
    return textMessagePoList.stream()
        .sorted(Comparator.comparingInt(TextMessagePo::getChunkNum))
        .map(TextMessagePo::getText)
        .collect(Collectors.joining(""));
  }

  /**
   * Only the first chunkCount chunks, in chunkNum order.
   */
  @Override
  public String getDocumentContentById(Long id, int chunkCount) {
    List<TextMessagePo> textMessagePoList = textRepository.getByDocumentId(id);
    return textMessagePoList.stream()
        .sorted(Comparator.comparingInt(TextMessagePo::getChunkNum))
        .map(TextMessagePo::getText)
        .limit(chunkCount)
        .collect(Collectors.joining(""));
  }

  /**
   * Returns every chunk when there are at most k. Otherwise the chunks are clustered by KMeansUtil
   * and the nearest point of each cluster is kept, one per cluster.
   */
  @Override
  public List<TextFeature> getCentroidContentByIdUsingKmeans(Long id, int k) {
    List<TextMessagePo> textMessagePoList = textRepository.getByDocumentId(id);
    List<TextFeature> textFeatureList =
        textMessagePoList.stream().map(TextFeatureAssembler::assembleTextFeatureEntityFromPersist).toList();
    if (textFeatureList.size() > k) {
      List<CentroidCluster<TextFeature>> centroidClusters =
          KMeansUtil.calCentroids(textFeatureList, 12);
      List<List<TextFeature>> lists = KMeansUtil.kNearestPoints(centroidClusters, 1);
      textFeatureList = new ArrayList<>();
      for (List<TextFeature> list : lists) {
        textFeatureList.addAll(list);
      }
    }
    return textFeatureList;
  }

  /**
   * Sets priority to 0, so getHighestPriorityByStatus returns this document before rows added
   * later, which start at 1. An unknown id throws DOCUMENT_ID_NOT_EXIST.
   */
  @Override
  public void updateDocumentPriority(Long id) {
    Optional<DocumentPo> documentOptional = documentRepository.findById(id);
    if (documentOptional.isPresent()) {
      DocumentPo documentPo = documentOptional.get();
      documentPo.setPriority(0);
      documentRepository.save(documentPo);
    } else {
      throw new ApplicationBaseException(ExceptionEnum.DOCUMENT_ID_NOT_EXIST);
    }
  }

  /**
   * Null rows in the repository result are skipped.
   */
  @Override
  public List<Document> getAllDocumentsByIdList(Set<Long> set) {
    List<DocumentPo> documentPoList = documentRepository.findAllById(set);
    return Optional
            .of(documentPoList)
            .map(
                    list ->
                            list.stream()
                                    .filter(Objects::nonNull)
                                    .map(DocumentAssembler::assembleDocumentFromPersist)
                                    .collect(Collectors.toList()))
            .orElse(null);
  }

  /**
   * Status is matched by enum name, the same form in which addDocumentByPath and updateDocument
   * store it; a null result is returned as null.
   */
  @Override
  public List<Document> getAllByStatus(TaskStatus status) {
    List<DocumentPo> parseTaskPoList = documentRepository.getByStatus(status.name());
    return Optional
        .ofNullable(parseTaskPoList)
        .map(
            list ->
                list.stream()
                    .filter(Objects::nonNull)
                    .map(DocumentAssembler::assembleDocumentFromPersist)
                    .collect(Collectors.toList()))
        .orElse(null);
  }

  /**
   * Matches the preview path string in the same Path.toString form that updateDocument stores.
   */
  @Override
  public List<Document> getDocumentByPreviewPath(Path file) {
    List<DocumentPo> parseTaskPoList = documentRepository.getByPreviewPath(file.toString());
    return Optional
        .ofNullable(parseTaskPoList)
        .map(
            list ->
                list.stream()
                    .filter(Objects::nonNull)
                    .map(DocumentAssembler::assembleDocumentFromPersist)
                    .collect(Collectors.toList()))
        .orElse(null);
  }

  /**
   * Hands out the parse semaphore so other components can hold it to keep parsing from running.
   */
  @Override
  public Semaphore getParseFileLock() {
    return parseFileLock;
  }

  public DocumentService(
      final IEmbeddingService embeddingService,
      final ILuceneService luceneService,
      final DocumentRepository documentRepository,
      final TextRepository textRepository,
      final ILocationService locationService,
      final ParentChunkRepository parentChunkRepository,
      final ILlmService llmService,
      final PictureRepository pictureRepository,
      final ThreadLocal<String> tl,
      final Semaphore parseFileLock,
      final ReentrantLock reentrantLock) {
    this.embeddingService = embeddingService;
    this.luceneService = luceneService;
    this.documentRepository = documentRepository;
    this.textRepository = textRepository;
    this.locationService = locationService;
    this.parentChunkRepository = parentChunkRepository;
    this.llmService = llmService;
    this.pictureRepository = pictureRepository;
    this.tl = tl;
    this.parseFileLock = parseFileLock;
    this.reentrantLock = reentrantLock;
  }
}
