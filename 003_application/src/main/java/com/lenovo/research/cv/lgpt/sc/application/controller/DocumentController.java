/*
 * Serves knowledge-document endpoints under /api/v1. Documents can be looked up by one path, by a
 * list of paths, by a server folder, or by the ADDED status. Found documents are converted to
 * DocumentResponse through DocumentAssembler. One endpoint parses a document at once and records
 * RUNNING and then the parsed result or FAILED through the document service. Another writes a
 * per-user collect flag through the user config service, keyed by the name held in an injected
 * thread-local for the handling thread.
 */
package com.lenovo.research.cv.lgpt.sc.application.controller;

import com.lenovo.research.cv.access.api.annotation.NoToken;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.DocumentAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.BaseResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.dto.DocumentResponse;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TaskStatus;
import com.lenovo.research.cv.lgpt.sc.application.service.IDocumentService;
import com.lenovo.research.cv.lgpt.sc.application.service.IUserConfigService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
@AllArgsConstructor
@Slf4j
public class DocumentController {
    @Autowired
    private IDocumentService documentService;

    @Autowired
    private IUserConfigService userConfigService;

    @Autowired
    private ThreadLocal<String> userNameThreadLocal;

    /**
     * Get a document by it's path
     */
    @GetMapping("/knowledge/document")
    @NoToken
    public BaseResponse<DocumentResponse> getDocumentByPathHandler(@RequestParam("path") String pathStr) {
        log.info("get existing document,pathStr:{}", pathStr);

        // Path.of throws InvalidPathException for a malformed string before the service is called.
        Path path = Path.of(pathStr);
        Document document = documentService.getDocumentByPath(path);
        // A missing document becomes a DOCUMENT_NOT_FOUND exception rather than a SUCCESS response
        // with null data.
        if(document == null)
        {
            throw new ApplicationBaseException(ExceptionEnum.DOCUMENT_NOT_FOUND);
        }
        DocumentResponse documentResponse = DocumentAssembler.assembleDocumentDtoFromEntity(document);
        BaseResponse<DocumentResponse> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(documentResponse);
        return response;
    }

    /**
     * Get a document list by it's pathList
     */
    @PostMapping("/knowledge/documents")
    @NoToken
    public BaseResponse<List<DocumentResponse>> getDocumentListByPathListHandler(@RequestBody List<String> pathList) {
        log.info("pathList={}", pathList);
        List<Document> documentList = documentService.getDocumentsByPathList(pathList);
        // A null list from the service gives null data rather than an empty list. Otherwise null
        // elements are dropped before conversion, so [docA, null, docB] yields two responses.
        List<DocumentResponse> documentResponseList = Optional.ofNullable(documentList).map(list -> list.stream().filter(Objects::nonNull)
                .map(DocumentAssembler::assembleDocumentDtoFromEntity)
                .collect(Collectors.toList())).orElse(null);
        BaseResponse<List<DocumentResponse>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(documentResponseList);
        return response;
    }

    /**
     * Get a document list by it's folder
     */
    @GetMapping("/knowledge/documents")
    @NoToken
    public BaseResponse<List<DocumentResponse>> getDocumentListByFolderHandler(@RequestParam("folder") String folderStr) {

        Path folder = Path.of(folderStr);
        // Files.isDirectory checks the server's own file system. It returns false both for a path
        // that does not exist and for a regular file, and both cases map to FOLDER_NOT_EXIST.
        if (!Files.isDirectory(folder)) {
            throw new ApplicationBaseException(ExceptionEnum.FOLDER_NOT_EXIST);
        }
        List<Document> documentList = documentService.getAllDocumentsByFolder(folder);
        List<DocumentResponse> documentResponseList = Optional.ofNullable(documentList).map(list -> list.stream().filter(Objects::nonNull)
                .map(DocumentAssembler::assembleDocumentDtoFromEntity)
                .collect(Collectors.toList())).orElse(null);
        BaseResponse<List<DocumentResponse>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(documentResponseList);
        return response;
    }

    /**
     * Get all documents which is collecting
     */
    @GetMapping("/knowledge/documents/status")
    @NoToken
    public BaseResponse<List<DocumentResponse>> getAllCollectingFiles() {
        // Only documents in the ADDED status are selected. The same null-list and null-element
        // handling as the other list endpoints applies.
        List<Document> documentList = documentService.getAllByStatus(TaskStatus.ADDED);
        List<DocumentResponse> documentResponseList = Optional.ofNullable(documentList).map(list -> list.stream().filter(Objects::nonNull)
                .map(DocumentAssembler::assembleDocumentDtoFromEntity)
                .collect(Collectors.toList())).orElse(null);
        BaseResponse<List<DocumentResponse>> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(documentResponseList);
        return response;
    }

    /**
     * Parse a file immediately, its status will be updated to RUNNING, then will send back a 200
     */
    @PutMapping("/knowledge/document/{id}")
    @NoToken
    public BaseResponse<Boolean> parseDocumentById(@PathVariable Long id) {
        // Raise the document's parsing priority
        documentService.updateDocumentPriority(id);

        // RUNNING and the current edit time are set in memory here. They are persisted before
        // parsing starts, so the stored record shows RUNNING for as long as parseDocument takes.
        Document document = documentService.getDocumentById(id);
        document.setStatus(TaskStatus.RUNNING);
        document.setEditTime(LocalDateTime.now());

        // Order matters: persist RUNNING, parse, then persist the document returned by
        // parseDocument, which may be a different object. An exception from any of the three calls
        // lands in the catch block.
        try {
            // Update document
            documentService.updateDocument(document);
            // Parse document
            document = documentService.parseDocument(document);
            // Update document
            documentService.updateDocument(document);
        } catch (Exception e) {
            // The failure path stores FAILED and the exception message on the in-memory document.
            // An exception thrown by that final updateDocument is not caught and propagates out of
            // the handler.
            log.error("parse document immediately failed with exception", e);
            // Set document status into failed
            document.setStatus(TaskStatus.FAILED);
            // Set description for failed doc
            document.setErrorDescription(e.getMessage());
            // Update document
            documentService.updateDocument(document);
        }

        // The response is SUCCESS with true even after a parse failure. Callers must read the
        // document's stored status to learn whether parsing succeeded.
        BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(true);
        return response;
    }

    /**
     * Set the file collecting flag
     * "user.collect.flag" will be set to the passed flag
     */
    @PutMapping("/knowledge/document/collect")
    @NoToken
    public BaseResponse<Boolean> stopParse(@RequestParam("flag") Boolean flag) {
        // flag.toString() stores "true" or "false" under the key user.collect.flag. Map.of builds
        // an immutable one-entry map. A missing flag parameter is rejected by Spring before this
        // line, because @RequestParam is required by default.
        userConfigService.updateUserConfigByUserId(userNameThreadLocal.get(), Map.of("user.collect.flag", flag.toString()));
        BaseResponse<Boolean> response = new BaseResponse<>(ExceptionEnum.SUCCESS);
        response.setData(true);
        return response;
    }
}
