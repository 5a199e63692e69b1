/*
 * Spring Data JPA repository for ServiceAssistantDocumentPo entities keyed by Long, with only the
 * inherited CRUD methods.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ServiceAssistantDocumentPo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServiceAssistantDocumentRepository extends JpaRepository<ServiceAssistantDocumentPo, Long> {
}
