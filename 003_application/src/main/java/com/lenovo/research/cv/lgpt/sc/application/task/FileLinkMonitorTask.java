/*
 * Keeps a store of documents in step with the link files ending in .lnk under a root folder, and
 * removes preview PDFs that no document uses. Three cron jobs share the work:
 * synchronizeFilesWithDatabase adds unknown links and drops records whose link is gone,
 * targetFileMonitor follows each link to its target and re-parses changed targets, and
 * housekeeping fails stuck RUNNING documents and deletes orphaned previews. documentFolderMonitor
 * serves a shared WatchService and pairs each delete event with a later create to spot renames.
 * keysMap, the two per-key stacks and the watch registrations must change together.
 * updateScheduleCron cancels the three jobs and restarts them on the cron chosen by the scheduler
 * model.
 */
package com.lenovo.research.cv.lgpt.sc.application.task;

import com.lenovo.research.cv.lgpt.sc.application.config.ModelSchedulerConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Document;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TaskStatus;
import com.lenovo.research.cv.lgpt.sc.application.service.IDocumentService;
import com.lenovo.research.cv.lgpt.sc.application.util.DateUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.GetTargetPathUtil;
import com.lenovo.research.cv.lgpt.sc.application.util.Md5Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Component
public class FileLinkMonitorTask {
    private static final Logger log = LoggerFactory.getLogger(FileLinkMonitorTask.class);
    /**
     * Suffix that marks a link file; most checks lower-case the path first, but targetFileMonitor
     * compares the walked path as it is.
     */
    private static final String LNK = ".lnk";
    /**
     * Root folder walked by the scans; the default applies only when the property is absent.
     */
    @Value("${document.root.folder:D:\\book\\document}")
    private String folder;

    /**
     * Data home; preview PDFs are looked for in its PdfFile subfolder.
     */
    @Value("${data.home}")
    private String dataFolder;

    /**
     * Single WatchService: registerWatchFolder registers folders with it and documentFolderMonitor
     * takes their signalled keys from it.
     */
    @Autowired
    private WatchService watchService;

    @Autowired
    private IDocumentService documentService;

    /**
     * Maps each watch key to the folder it watches. containsValue tells whether a path is a
     * watched folder, which still works after the folder is gone and Files.isDirectory can no
     * longer say so.
     */
    @Autowired
    private Map<WatchKey, Path> keysMap;

    /**
     * Per-key stack with the file name of a delete event still waiting for a create; it is pushed
     * and popped together with folderStackMap, so both stay the same height.
     */
    @Autowired
    private Map<WatchKey, Stack<Path>> fileNameStackMap;

    @Autowired
    private Map<WatchKey, Stack<Path>> folderStackMap;

    @Autowired
    private TaskScheduler taskScheduler;

    @Autowired
    private ModelSchedulerConfig modelSchedulerConfig;

    /**
     * Shared lock; synchronizeFilesWithDatabase takes it with tryLock, so a run that starts while
     * another holds it is skipped, not queued.
     */
    @Autowired
    private ReentrantLock reentrantLock;

    private final ScheduledAnnotationBeanPostProcessor postProcessor;

    public FileLinkMonitorTask(
            @Autowired ScheduledAnnotationBeanPostProcessor postProcessor) {
        this.postProcessor = postProcessor;
    }

    /**
     * Futures from taskScheduler; they stay null until updateScheduleCron has run once.
     */
    private ScheduledFuture<?> synchronizeFilesWithDatabaseScheduledFuture;
    private ScheduledFuture<?> targetFileMonitorScheduledFuture;
    private ScheduledFuture<?> housekeepingScheduledFuture;

    /**
     * Six-field Spring cron with a seconds field: every 10 seconds.
     */
    private final String HIGH_PERFORMANCE_CRON = "*/10 * * * * *";
    /**
     * At second 0 of every third minute.
     */
    private final String ENERGY_SAVING_CRON = "0 */3 * * * *";
    /**
     * At second 0 of every fifteenth minute.
     */
    private final String IDLE_CRON = "0 */15 * * * *";

    /**
     * Cancels first, then schedules all three jobs on one cron; a model that matches no case
     * leaves every job stopped. Any exception is only logged, so a failure after cancelOldSchedule
     * also leaves the jobs stopped until the next call.
     */
    public void updateScheduleCron() {
        try {
            cancelOldSchedule();
            switch (modelSchedulerConfig.getScheduleModel()) {
                case IDLE -> {
                    startNewSchedule(IDLE_CRON);
                }
                case ENERGY_SAVING -> {
                    startNewSchedule(ENERGY_SAVING_CRON);
                }
                case HIGH_PERFORMANCE -> {
                    startNewSchedule(HIGH_PERFORMANCE_CRON);
                }
                default -> {}
            }
        }catch (Exception e){
            log.error("update schedule cron failed.", e);
        }
    }

    private void startNewSchedule(String cron) {
        // The three jobs get separate triggers but the same cron, so they tend to fire together.
        synchronizeFilesWithDatabaseScheduledFuture = taskScheduler.schedule(this::synchronizeFilesWithDatabase, new CronTrigger(cron));
        targetFileMonitorScheduledFuture = taskScheduler.schedule(this::targetFileMonitor, new CronTrigger(cron));
        housekeepingScheduledFuture = taskScheduler.schedule(this::housekeeping, new CronTrigger(cron));
    }

    private void cancelOldSchedule() {
        // cancel(true) also interrupts an execution that is running.
        if (synchronizeFilesWithDatabaseScheduledFuture != null && !synchronizeFilesWithDatabaseScheduledFuture.isCancelled()) {
            synchronizeFilesWithDatabaseScheduledFuture.cancel(true);
        }
        if (targetFileMonitorScheduledFuture != null && !targetFileMonitorScheduledFuture.isCancelled()) {
            targetFileMonitorScheduledFuture.cancel(true);
        }
        if (housekeepingScheduledFuture != null && !housekeepingScheduledFuture.isCancelled()) {
            housekeepingScheduledFuture.cancel(true);
        }

        // Annotation-driven tasks are matched by the method name at the end of their string form;
        // documentFolderMonitor matches none of the three names and keeps running.
        Set<ScheduledTask> scheduledTasks = postProcessor.getScheduledTasks();
        for (ScheduledTask scheduledTask : scheduledTasks) {
            if (scheduledTask.toString().endsWith("synchronizeFilesWithDatabase") ||
                scheduledTask.toString().endsWith("targetFileMonitor") ||
                scheduledTask.toString().endsWith("housekeeping")) {
                scheduledTask.cancel(true);
            }
        }
    }

    /**
     * Walks the whole root. Each link is resolved: one that cannot be resolved is deleted. For a
     * stored document, a missing target deletes the link and its preview, a changed modify time
     * leads to an MD5 check, and an unchanged time only refreshes the stored target path. Links
     * with no stored document are only checked for resolvability.
     */
    @Scheduled(cron = "0 */3 * * * *")
    public void targetFileMonitor() {
        log.info("target file monitor task.");
        try (Stream<Path> pathStream = Files.walk(Paths.get(folder))) {
            pathStream.forEach(link -> {
                if (link.toString().endsWith(LNK)) {
                    // Looked up before the link is resolved, so the catch below can still mark the
                    // record FAILED.
                    Document document = documentService.getDocumentByPath(link);
                    try {
                        String targetPathStr = GetTargetPathUtil.getTargetPath(String.valueOf(link));
                        // Only the link file is deleted here; its record is dropped by the next
                        // synchronizeFilesWithDatabase run, which no longer finds the link.
                        if (targetPathStr == null || targetPathStr.isEmpty()) {
                            log.warn("Can't resolve the link of {}", link);
                            if (Files.exists(link)) {
                                try {
                                    Files.delete(link);
                                    // return inside the lambda only moves the walk on to the next
                                    // path.
                                    return;
                                } catch (IOException e) {
                                    // A failed delete becomes ApplicationBaseException and reaches
                                    // the per-link catch below.
                                    throw new ApplicationBaseException(ExceptionEnum.DELETE_FILE_FAILED, e);
                                }
                            }
                            return;
                        }
                        Path targetPath = Path.of(targetPathStr);
                        if (document != null) {
                            // 链接目标不存在，删除link file和对应的预览文件
                            if (!Files.exists(targetPath)) {
                                log.info("link:{},target:{} not exists,link expired！", link, targetPathStr);
                                try {
                                    Files.delete(link);
                                } catch (IOException e) {
                                    log.error("link delete error:" + e);
                                    throw new ApplicationBaseException(ExceptionEnum.DELETE_FILE_FAILED, e);
                                }
                                deletePreviewFileIfExist(document);
                                return;
                            }
                            // 当前更新时间比数据库中的记录新的时候，文件需要重新被reload
                            LocalDateTime targetDateTime = null;
                            try {
                                targetDateTime = LocalDateTime.ofInstant(Files.getLastModifiedTime(targetPath).toInstant(),
                                                                         ZoneId.systemDefault());
                            } catch (IOException e) {
                                log.error("Get exception when fetch last modify time.", e);
                                return;
                            }
                            // Only when DateUtil reports the times as different is the target's
                            // MD5 worked out again, so unchanged targets are not hashed on every
                            // run.
                            boolean sameModifyTime = DateUtil.compareLocalDateTime(targetDateTime,
                                                                                   document.getTargetLastModifyTime());
                            if (!sameModifyTime) {
                                String newMd5 = Md5Util.getMD5(targetPathStr);
                                if (!newMd5.equals(document.getMd5())) {
                                    document.setMd5(newMd5);
                                    document.setTargetLastModifyTime(targetDateTime);
                                    // Saved as RUNNING before parsing; if parsing stalls,
                                    // housekeeping fails the record once its editTime is more than
                                    // 10 minutes old.
                                    document.setStatus(TaskStatus.RUNNING);
                                    document.setEditTime(LocalDateTime.now());
                                    documentService.updateDocument(document);
                                    /**
                                     * 重新解析文档
                                     */
                                    document = documentService.parseDocument(document);
                                    /**
                                     * 保存解析后的文档
                                     */
                                    documentService.updateDocument(document);
                                } else {
                                    // Content is the same, so only the new time is stored; the
                                    // next run then sees equal times and skips the MD5 step.
                                    document.setTargetLastModifyTime(targetDateTime);
                                    documentService.updateDocument(document);
                                }
                            } else {
                                // Runs only when the times match. The path is compared ignoring
                                // case, so a change in letter case alone is not written.
                                if (!targetPathStr.equalsIgnoreCase(document.getTargetPath())) {
                                    document.setTargetPath(targetPathStr);
                                    documentService.updateDocument(document);
                                }
                            }
                        }
                    } catch (ApplicationBaseException e) {
                        log.error("Scan files in collection folder failed.", e);
                        // On failure a stored document is marked FAILED with the message, so one
                        // bad link does not abort the walk.
                        if (document != null) {
                            document.setStatus(TaskStatus.FAILED);
                            document.setErrorDescription(e.getMessage());
                            documentService.updateDocument(document);
                        }
                    }
                }
            });
        } catch (IOException e) {
            // A failure to walk the root ends the whole run; per-link failures are handled inside
            // the loop.
            log.error("document monitor error:", e);
        }
    }

    /**
     * Documents with no preview path are skipped. A failed delete is rethrown, so callers stop at
     * that document.
     */
    private void deletePreviewFileIfExist(Document document) {
        if (!ObjectUtils.isEmpty(document.getPreviewPath())) {
            Path previewPath = document.getPreviewPath();
            try {
                if (Files.exists(previewPath)) Files.delete(previewPath);
            } catch (IOException e) {
                log.error("Delete preview file error", e);
                throw new ApplicationBaseException(ExceptionEnum.DELETE_FILE_FAILED, e);
            }
        }
    }

    /**
     * A RUNNING document times out when its edit time, or its create time if it was never edited,
     * is more than 10 minutes old. Example: edited at 10:00 and checked at 10:11, the cutoff is
     * 10:01 and 10:00 is before it, so the document becomes FAILED.
     */
    @Scheduled(cron = "0 */3 * * * *")
    public void housekeeping(){
        log.info("Start housekeeping task.");
        // 将超时的运行中文档标记为失败
        List<Document> documentList = documentService.getAllByStatus(TaskStatus.RUNNING);
        LocalDateTime now = LocalDateTime.now();
        List<Document> timeoutDocumentList = documentList.stream()
                                                         .filter(document -> (document.getEditTime() == null ? document.getCreateTime() : document.getEditTime()).isBefore(now.minusMinutes(10)))
                                                         .toList();
        timeoutDocumentList.forEach(item -> {
            item.setEditTime(LocalDateTime.now());
            item.setStatus(TaskStatus.FAILED);
            documentService.updateDocument(item);
        });
        // 清理预览临时文件
        scanPreviewFolder(Path.of(dataFolder).resolve("PdfFile"));
    }

    /**
     * Each .pdf that no document refers to is deleted if it was last modified more than 60 minutes
     * ago. Example: modified at 9:00 and checked at 10:05, the cutoff is 9:05, so it is deleted. A
     * failed delete throws out of forEach, ends the walk and is only logged; the remaining files
     * wait for the next run.
     */
    private void scanPreviewFolder(Path path) {
        log.debug("Scan preview file with path={}", path);
        try (Stream<Path> stream = Files.walk(path)) {
            stream
                    .filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().toLowerCase().endsWith(".pdf"))
                    .forEach(file -> {
                        List<Document> documentList = documentService.getDocumentByPreviewPath(file);
                        // A preview file that no document refers to is deleted once the file
                        // itself is more than 60 minutes old.
                        if (CollectionUtils.isEmpty(documentList)) {
                            // 检查修改时间，如果大于60分钟则删除生成的临时pdf文件
                            LocalDateTime now = LocalDateTime.now();
                            if (LocalDateTime.ofInstant(Instant.ofEpochMilli(file.toFile().lastModified()), ZoneId.systemDefault()).isBefore(now.minusMinutes(60))) {
                                log.warn("Delete preview file={} which not collected anymore.", file);
                                try {
                                    Files.delete(file);
                                } catch (IOException e) {
                                    log.error("Delete preview file error", e);
                                    throw new ApplicationBaseException(ExceptionEnum.DELETE_FILE_FAILED, e);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            log.error("Get exception when walk thru the preview folder.", e);
        }
    }

    /**
     * Two-way sync between the root and the store: links found on disk are added if unknown, and
     * stored records whose path no longer appears on disk are deleted. If the root holds no links,
     * every stored record is removed.
     */
    @Scheduled(cron = "0 */3 * * * *")
    public void synchronizeFilesWithDatabase() {
        log.info("Start to synchronize files with database.");
        // Returns before the try, so the finally block never unlocks a lock this thread does not
        // hold.
        if (!reentrantLock.tryLock()) {
            log.warn(Thread.currentThread().getName() + ": is not acquired lock.");
            return;
        }
        Path start = Paths.get(folder);

        try (Stream<Path> stream = Files.walk(start)) {
            // 获取目录下全部的链接文件，将文件的小写路径存入Set中，便于查找
            Set<String> filePathSet = stream
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(LNK))
                    .filter(Files::isRegularFile)
                    .peek(this::addFileIfNotExist)
                    .map(path -> {
                        // The key is the lower-cased full path, rebuilt from parent and name, so
                        // it matches the lower-cased stored paths below. Example: D:\Book\A.lnk
                        // becomes d:\book\a.lnk.
                        String fileName = path.getFileName().toString().toLowerCase();
                        String parent = path.getParent().toString().toLowerCase();
                        return Paths.get(parent, fileName).toString().toLowerCase();
                    })
                    .collect(Collectors.toSet());
            log.info("Find {} links and synchronized them into database.", filePathSet.size());
            List<Document> documentList = documentService.getAllDocuments();
            // 获取目录下已经不存在的链接
            List<String> deleteLnkFileList = Optional.ofNullable(documentList)  // documentList可能为null，这里需要做非空判断
                                                     .map(list -> list.stream()   // 如果非null，则转换成stream流:list.stream()
                                                                      .filter(Objects::nonNull)
                                                                      .map(Document::getFilePath)
                                                                      .map(path -> path.toString().toLowerCase())
                                                                      .filter(filePath -> !filePathSet.contains(filePath))
                                                                      .collect(Collectors.toList()))   // 使用filePathSet判断是否包含，获取不包含的文件名称列表
                                                     .orElse(new ArrayList<>());  // 如果为空，则返回new ArrayList<>()
            log.info("Find {} files not exist anymore.", deleteLnkFileList.size());
            // Called even when the list is empty.
            documentService.deleteDocumentByPathList(deleteLnkFileList);
            log.info("Synchronize files with database end.");
        } catch (Exception e) {
            log.error("Get exception when walk thru the folder.", e);
        } finally {
            reentrantLock.unlock();
        }
    }

    private void addFileIfNotExist(Path path) {
        Document document = documentService.getDocumentByPath(path);
        if (document == null) {
            log.debug("Can't find document with path:{}, added into database.", path);
            documentService.addDocumentByPath(path);
        }
    }

    /**
     * take() blocks until a key is signalled and never returns null, so the loop only ends through
     * an exception. An invocation therefore keeps serving keys instead of returning each second.
     */
    @Scheduled(cron = "*/1 * * * * *")
    public void documentFolderMonitor() {
        WatchKey key = null;
        try {
            while ((key = watchService.take()) != null) {
                // A rename reaches the key as a delete and a create that can be signalled a moment
                // apart; the short wait lets both arrive in one batch, so the create claims the delete.
                Thread.sleep(100);
                // Folder and pending-delete stacks that belong to this key.
                Path watchFolder = keysMap.get(key);
                Stack<Path> preFileNameStack = fileNameStackMap.get(key);
                Stack<Path> preFolderStack = folderStackMap.get(key);

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    Path filename = (Path) event.context();
                    log.debug("Get event={} and filename={}", kind, filename);
                    if (ObjectUtils.isEmpty(filename)) {//文件名为空，跳过
                        log.debug("filename is null");
                        continue;
                    }
                    // The event context is relative to the watched folder, so it is resolved
                    // against that folder.
                    Path fullFilePath = watchFolder.resolve(filename);
                    log.debug("Get full path={}", fullFilePath);
                    // Keeps link files, existing directories, and paths that are watched folders;
                    // the last case catches a deleted folder, which no longer passes isDirectory.
                    if (!fullFilePath.toString().toLowerCase().endsWith(LNK) && !Files.isDirectory(fullFilePath) && !keysMap.containsValue(fullFilePath)) {//既不是链接文件，也不是文件夹（例如：doc文件），跳过
                        continue;
                    }
                    // With no pending delete this is a new entry. Otherwise the pending delete and
                    // this create are treated as a possible rename and either merged or handled as
                    // a separate delete and create.
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {//文件创建
                        if (preFileNameStack.empty()) {
                            collectDocumentByPath(fullFilePath);
                        } else {
                            Path oldFileName = preFileNameStack.pop();
                            Path oldDir = preFolderStack.pop();
                            Path oldPath = oldDir.resolve(oldFileName);
                            // Folders are compared as strings; a move into another folder never
                            // counts as a rename.
                            boolean isSameFolder = watchFolder.toString().equals(oldDir.toString());
                            // A path found among watched folders was a directory. Its rename is
                            // only accepted when the stored documents and the new folder's links
                            // match by name and count.
                            if (keysMap.containsValue(oldPath)) {//处理文件夹，如果是同一个目录，则是重命名，否则删除
                                List<Document> documents = documentService.getAllDocumentsByFolder(oldPath);
                                if (isSameFolder && compareFolders(documents, String.valueOf(fullFilePath))) {
                                    handleModify(oldPath, fullFilePath);
                                } else {
                                    handleDelete(oldPath);
                                }
                            } else {//处理文件
                                Document document = documentService.getDocumentByPath(oldPath);
                                String newTargetPath = GetTargetPathUtil.getTargetPath(String.valueOf(fullFilePath));
                                if (newTargetPath == null) {
                                    log.warn("Can't find target file with link file: {}", fullFilePath);
                                    // The throw reaches the outer catch, which resets the key and
                                    // ends this invocation; the pending delete has already been
                                    // popped.
                                    throw new ApplicationBaseException(ExceptionEnum.LINK_FILE_NOT_EXIST);
                                }
                                // A rename is accepted only in the same folder, for a stored
                                // document, when Md5Util gives the new target the stored MD5;
                                // otherwise the old record is deleted and the new link collected
                                // from scratch.
                                if (isSameFolder && document != null && document.getMd5().equals(Md5Util.getMD5(String.valueOf(newTargetPath)))) {
                                    handleModify(oldPath, fullFilePath);
                                } else {
                                    handleDelete(oldPath);
                                    collectDocumentByPath(fullFilePath);
                                }
                            }
                        }
                    } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {//文件或者文件夹删除
                        // A second delete while one is pending settles the older one as a real
                        // delete, so each stack holds at most one entry.
                        if (!preFileNameStack.empty()) {//空栈表示是首次删除，则被删除文件保持在栈中
                            Path prePath = preFileNameStack.pop();
                            Path preRoot = preFolderStack.pop();
                            handleDelete(preRoot.resolve(prePath));
                        }
                        preFileNameStack.push(filename);
                        preFolderStack.push(watchFolder);
                    } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                        log.debug("modify event ignore!");
                    }
                }
                // A delete still pending after the batch found no create to pair with, so it is a
                // real delete.
                if (!preFileNameStack.empty()) {//如果栈中有值，表示该值未被处理，则直接处理。
                    Path prePath = preFileNameStack.pop();
                    Path preRoot = preFolderStack.pop();
                    handleDelete(preRoot.resolve(prePath));
                }
                // The key must be reset or it delivers no further events.
                resetWatchKey(key);
            }
        } catch (Exception e) {
            log.error("process events error:", e);
            resetWatchKey(key);
        }
    }

    /**
     * Returns true only when the stored documents and the links directly in the folder have the
     * same names. Example: stored a.lnk and b.lnk against links B.lnk and A.lnk give [a.lnk,
     * b.lnk] on both sides once lower-cased and sorted, so the result is true.
     */
    private static boolean compareFolders(List<Document> documents, String folder) {
        // 获取目录2中的所有链接文件名
        List<String> fileNames = new ArrayList<>();
        // Only the links directly in the folder count, as the stored documents are those links;
        // their names are lower-cased as the stored names are.
        try (Stream<Path> pathStream = Files.walk(Paths.get(folder), 1)) {
            pathStream.forEach(path -> {
                if (path.toFile().isFile() && path.toString().toLowerCase().endsWith(LNK)) {
                    fileNames.add(path.getFileName().toString().toLowerCase());
                }
            });
        } catch (IOException e) {
            log.warn("Get IOException when walk thru the folder={} in compare folders.", folder);
            throw new ApplicationBaseException(ExceptionEnum.WALK_THRU_FOLDER_FAILED, e);
        }
        // 检查目录1中的文件名是否存在于目录2中
        if (documents.size() != fileNames.size()) return false;
        List<String> orderedDocumentFileNames = documents.stream().map(e -> e.getFilePath().getFileName().toString()).sorted().toList();
        List<String> orderedFileNames = fileNames.stream().sorted().toList();
        for (int i = 0; i < orderedDocumentFileNames.size(); i++) {
            if (!orderedDocumentFileNames.get(i).equals(orderedFileNames.get(i))) return false;
        }
        return true;
    }

    /**
     * key is null when take threw before returning one; reset returns false once the key is no
     * longer valid, for example when its folder is gone.
     */
    private void resetWatchKey(WatchKey key) {
        if (key != null) {
            boolean valid = key.reset();
            if (!valid) {
                log.warn("Get invalid return when try to reset key.");
            }
        }
    }

    // 注册需要监控的目录
    private void registerWatchFolder(Path folder) {
        // Already-watched folders are skipped. A WatchService registration covers only that
        // folder, not its subfolders, so each subfolder needs its own call. A new key gets fresh
        // empty stacks, which documentFolderMonitor expects to find.
        if (!keysMap.containsValue(folder)) {
            log.info("Register watch folder={}", folder);
            WatchKey watchKey = null;
            try {
                watchKey = folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
            } catch (IOException e) {
                log.warn("Get exception when register folder={}", folder);
                throw new ApplicationBaseException(ExceptionEnum.CHAT_SERVICE_EXCEPTION, e);
            }
            if (watchKey != null) {
                keysMap.put(watchKey, folder);
                fileNameStackMap.put(watchKey, new Stack<>());
                folderStackMap.put(watchKey, new Stack<>());
            }
        }
    }

    /**
     * For a watched folder, every document and watched subfolder under oldPath moves to the same
     * place under newPath. Example: oldPath D:\doc\A, newPath D:\doc\B and a document
     * D:\doc\A\x\y.lnk give x\y.lnk and then D:\doc\B\x\y.lnk. A plain link only has its own
     * record moved.
     */
    private void handleModify(Path oldPath, Path newPath) {
        log.info("Handle modify oldPath={}, newPath={}", oldPath, newPath);
        if (keysMap.containsValue(oldPath)) {
            List<Document> documents = documentService.getAllDocumentsByFolderStartsWith(oldPath);
            if (!ObjectUtils.isEmpty(documents)) {
                for (Document document : documents) {
                    // Each document under oldPath is moved by replacing the oldPath prefix of its
                    // stored path.
                    document.setFilePath(newPath.resolve(oldPath.relativize(document.getFilePath())));
                    documentService.updateDocument(document);
                }
            }
            Iterator<Map.Entry<WatchKey, Path>> iterator = keysMap.entrySet().iterator();
            List<Path> registerPathList = new ArrayList<>();
            // Old keys are removed through the iterator, and the new folders are registered after
            // the loop, because registering adds to keysMap and must not happen while it is being
            // iterated.
            while (iterator.hasNext()) {
                Map.Entry<WatchKey, Path> entry = iterator.next();
                if (entry.getValue().startsWith(oldPath)) {
                    entry.getKey().cancel();
                    iterator.remove();
                    registerPathList.add(newPath.resolve(oldPath.relativize(entry.getValue())));
                }
            }
            if (!ObjectUtils.isEmpty(registerPathList)) {
                for (Path path : registerPathList) {//删除key后，需要重新注册
                    registerWatchFolder(path);
                }
            }
        } else {
            Document document = documentService.getDocumentByPath(oldPath);
            if (document == null) {//如果oldPath不存在于库中，则直接添加newPath即可。
                documentService.addDocumentByPath(newPath);
            } else {
                document.setFilePath(newPath);
                documentService.updateDocument(document);
            }
        }
    }

    /**
     * @param root collect root folder
     *             收集指定目录下的新增文件，如果是folder则注册
     */
    private void collectDocumentByPath(Path root) {
        // A directory is registered and its contents walked; any other path is collected as one
        // file. skip(1) drops the directory itself from the walk.
        log.info("Collect document with path={}", root);
        Optional.ofNullable(root).filter(Files::isDirectory).ifPresentOrElse(
                directory -> {
                    registerWatchFolder(directory);
                    try (Stream<Path> pathStream = Files.walk(directory).skip(1)) {
                        pathStream.forEach(path -> {
                            // Files.walk already descends into subfolders, so their contents are
                            // visited again by this recursive call; the repeat visits find the
                            // folder registered and the link stored, so they add nothing.
                            if (Files.isDirectory(path)) {
                                collectDocumentByPath(path);
                            } else if (path.toString().toLowerCase().endsWith(LNK)) {
                                collectFile(path);
                            } else {
                                log.warn("Find non link file with full path={}", path);
                            }
                        });
                    } catch (IOException e) {
                        throw new ApplicationBaseException(ExceptionEnum.DOCUMENT_IO_EXCEPTION, e);
                    }
                },
                () -> {
                    collectFile(root);
                }
        );
    }

    /**
     * Adds a record only when none exists for the path. Errors are logged and not rethrown, so one
     * bad link does not stop a folder walk.
     */
    private void collectFile(Path path) {
        log.info("Handle create file with path={}", path);
        Document document = documentService.getDocumentByPath(path);
        if (document == null) {
            try {
                documentService.addDocumentByPath(path);
            } catch (ApplicationBaseException e1) {
                log.error("Can't collection document with ApplicationBaseException.", e1);
            } catch (Exception e2) {
                log.error("Can't collection document with general exception.", e2);
            }
        }
    }

    /**
     * For a watched folder, the previews and records of every document under it are removed and
     * its keys cancelled; otherwise only the single link's preview and record go. A failed preview
     * delete throws before any record is removed.
     */
    private void handleDelete(Path path) {
        log.info("handle delete path={}", path);
        if (keysMap.containsValue(path)) {
            List<Document> documents = documentService.getAllDocumentsByFolderStartsWith(path);
            Optional.ofNullable(documents).ifPresent(docList -> docList.forEach(this::deletePreviewFileIfExist));
            Optional.ofNullable(documents)
                    .map(item -> item.stream()
                                     .filter(Objects::nonNull)
                                     .map(e -> e.getFilePath().toString())
                                     .collect(Collectors.toList()))
                    .filter(l -> !l.isEmpty())
                    .ifPresent(documentService::deleteDocumentByPathList);
            Iterator<Map.Entry<WatchKey, Path>> iterator = keysMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<WatchKey, Path> entry = iterator.next();
                // The deleted path and every watched path under it, its subfolders, are cancelled.
                if (entry.getValue().startsWith(path)) {
                    entry.getKey().cancel();
                    iterator.remove();
                }
            }
        } else {
            Document document = documentService.getDocumentByPath(path);
            if (document != null) {
                deletePreviewFileIfExist(document);
                documentService.deleteDocumentByPathList(List.of(document.getFilePath().toString()));
            }
        }
    }
}
