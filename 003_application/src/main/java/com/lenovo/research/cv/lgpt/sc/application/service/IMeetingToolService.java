package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.MeetingTool;

import java.util.List;

/**
 * Stores the tools offered for meeting requests, each keyed by the id the repository assigns on
 * save.
 */
public interface IMeetingToolService {
    /**
     * add function info
     *
     * @param meetingTool meetingTool
     */
    Long addMeetingTool(MeetingTool meetingTool);

    /**
     * Returns every stored meeting tool, with no filtering or ordering.
     */
    List<MeetingTool> getAllMeetingToolList();

    /**
     * delete function info
     *
     * @param id tool id
     */
    void deleteMeetingTool(Long id);
}
