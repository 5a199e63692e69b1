/*
 * Spring Data JPA repository for DeviceToolPo entities keyed by Long, with only the inherited
 * CRUD, paging and sorting methods.
 */
package com.lenovo.research.cv.lgpt.sc.application.repository;

import com.lenovo.research.cv.lgpt.sc.application.pojo.po.DeviceToolPo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DeviceToolRepository extends JpaRepository<DeviceToolPo, Long> {
}
