/*
 * JPA repository for PromptPo rows, whose name lookup returns every match as a list, empty when
 * none match.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.PromptPo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PromptRepository extends JpaRepository<PromptPo, Long> {
    List<PromptPo> findByName(String name);
}
