package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.GroupPo;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * 文档组的仓储接口
 */
public interface GroupRepository extends JpaRepository<GroupPo, Long> {

    /**
     * 根据组名称获取组
     *
     * @param name
     * @return
     */
    GroupPo getByName(String name);

    /**
     * 根据上级组ID获取组
     *
     * @param parentId
     * @return
     */
    List<GroupPo> getByParentId(Long parentId);

    /**
     * 根据父id分页获取其内部的子id
     *
     * @param parentId
     * @param pageable
     * @return
     */
    @Query("SELECT g.id FROM GroupPo g WHERE g.parentId = :parentId")
    List<Long> findGroupIdByParentId(Long parentId, Pageable pageable);

    /**
     * 根据分组名删除分组数据
     *
     * @param name
     * @return
     */
    @Modifying
    @Query("DELETE FROM GroupPo g WHERE g.name = :name")
    int deleteByName(String name);
}
