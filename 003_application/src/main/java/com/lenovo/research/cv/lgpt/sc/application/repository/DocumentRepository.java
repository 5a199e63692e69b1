package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.DocumentPo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * 文档信息的仓储接口
 */
public interface DocumentRepository extends JpaRepository<DocumentPo, Long> {

    /**
     * 根据文件夹路径和文件名获取指定文档
     *
     * @param folder
     * @param fileName
     * @return
     */
    @Query("SELECT d FROM DocumentPo d WHERE d.folder = :folder and d.fileName = :fileName")
    DocumentPo getByFolderAndFileName(String folder, String fileName);

    /**
     * 批量获取指定路径的文档
     *
     * @param pathList
     * @return
     */
    @Query("SELECT d FROM DocumentPo d WHERE (d.folder || '\\' || d.fileName) IN :pathList")
    List<DocumentPo> getByPathList(List<String> pathList);

    /**
     * 获取指定文件夹下的所有文档
     *
     * @param folder
     * @return
     */
    List<DocumentPo> findByFolder(String folder);

    /**
     * 获取系统中所有标签的列表
     *
     * @return
     */
    @Query("SELECT d.labels FROM DocumentPo d ")
    List<String> getAllLabels();

    /**
     * 获取指定标签的文档
     *
     * @param label
     * @return
     */
    List<DocumentPo> findByLabelsContaining(String label);

    /**
     * 判断指定文件夹、文件名和状态的文档是否存在
     *
     * @param folder
     * @param fileName
     * @param status
     * @return
     */
    boolean existsByFolderAndFileNameAndStatus(String folder, String fileName, String status);

    /**
     * 获取处于指定状态的文档列表
     *
     * @param status
     * @return
     */
    List<DocumentPo> getByStatus(String status);

    /**
     * 根据文件夹路径前缀获取文档
     *
     * @param folderName
     * @return
     */
    List<DocumentPo> findAllByFolderStartsWith(String folderName);

    /**
     * 获取系统中最大的优先级
     *
     * @return
     */
    @Query("select max(d.priority) from DocumentPo d")
    Integer findMaxPriority();

    /**
     * 根据预览路径获取文档
     *
     * @param preview
     * @return
     */
    List<DocumentPo> getByPreviewPath(String preview);
}
