/*
 * Manages meeting tools: adding one copies the entity's display name, model name, parameters and
 * description into a MeetingToolPo, saves it and returns its id, while listing and deletion go
 * straight to MeetingToolRepository, with MeetingToolAssembler turning each stored row back into a
 * MeetingTool.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.api.ILlmService;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.MeetingToolAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.MeetingTool;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.FeatureVectorPo;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.MeetingToolPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.MeetingToolRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IMeetingToolService;
import com.lenovo.research.cv.lgpt.sc.application.util.FormatUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MeetingToolService implements IMeetingToolService {

    @Autowired
    private MeetingToolRepository meetingToolRepository;

    @Autowired
    private ILlmService llmService;

    @Override
    public Long addMeetingTool(MeetingTool meetingTool) {
        // No id is set on the builder; it is left for the repository to supply on save.
        MeetingToolPo meetingToolPo = MeetingToolPo.builder().displayName(meetingTool.getDisplayName())
                .modelName(meetingTool.getModelName()).parameters(meetingTool.getParameters())
                .description(meetingTool.getDescription()).build();
        List<Float> feature = llmService.getSentenceEmbedding(meetingTool.getDescription());
        meetingToolRepository.save(meetingToolPo);
        FeatureVectorPo.builder().id(meetingToolPo.getId()).features(FormatUtil.toObjectFloatArray(feature)).build();
        // The id is taken after save; swapping these steps would return the id before the
        // repository had set it.
        return meetingToolPo.getId();
    }



    @Override
    public List<MeetingTool> getAllMeetingToolList() {
        // Every stored row is converted; with no rows the result is an empty list.
        return meetingToolRepository.findAll().stream().map(MeetingToolAssembler::assembleEntityFromPersist).toList();
    }

    @Override
    public void deleteMeetingTool(Long id) {
        meetingToolRepository.deleteById(id);
    }

}
