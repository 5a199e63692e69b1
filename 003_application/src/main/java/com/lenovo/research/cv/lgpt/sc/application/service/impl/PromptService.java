/*
 * Creates, renames, deletes and looks up prompt records. It converts between the Prompt entity and
 * its persistence object through the converter and the assembler, and stores them through
 * PromptRepository.
 */
package com.lenovo.research.cv.lgpt.sc.application.service.impl;

import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.assembler.PromptAssembler;
import com.lenovo.research.cv.lgpt.sc.application.pojo.converter.PromptConverter;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Prompt;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.PromptPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.PromptRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IPromptService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PromptService implements IPromptService {

    @Autowired
    private PromptRepository promptRepository;

    @Override
    public Long addPrompt(Prompt prompt) {
        // 将 Prompt 转换为 PromptPo 并插入数据库
        PromptPo promptPo = PromptConverter.convertPromptPersistObjectFromEntity(prompt);
        // The save result is kept because it carries the id assigned on insert, which is the value
        // addPrompt returns.
        promptPo = promptRepository.save(promptPo);

        return promptPo.getId();
    }

    @Override
    public void updatePrompt(Prompt prompt) {
        // 根据id查询 PromptPo
        PromptPo oldPromptPo = promptRepository.findById(prompt.getId())
                .orElseThrow(() -> new ApplicationBaseException(ExceptionEnum.PROMPT_NOT_FOUND));

        // Only the name is copied onto the stored record, and the prompt's other fields are
        // ignored; a missing id has already thrown PROMPT_NOT_FOUND above.
        oldPromptPo.setName(prompt.getName());
        promptRepository.save(oldPromptPo);
    }

    /**
     * Deletion goes straight to the repository with no existence check, so what happens for an
     * unknown id is up to the repository.
     */
    @Override
    public void deletePromptById(Long promptId) {
        // 根据id删除提示词条目
        promptRepository.deleteById(promptId);
    }

    /**
     * Returns null instead of throwing when no prompt has this id.
     */
    @Override
    public Prompt getPromptById(Long promptId) {
        // 根据id查询提示词条目
        return promptRepository.findById(promptId)
                .map(PromptAssembler::assemblePromptEntityFromPersist)
                .orElse(null);
    }

    /**
     * A null result from findByName gives null, while an empty list gives an empty list; null
     * elements are dropped before assembly.
     */
    @Override
    public List<Prompt> getPromptListByCriteria(String name) {
        // 按条件查询提示词条目
        return Optional.ofNullable(promptRepository.findByName(name))
                .map(List::stream)
                .map(promptStream ->
                        promptStream.filter(Objects::nonNull)
                                .map(PromptAssembler::assemblePromptEntityFromPersist)
                                .collect(Collectors.toList()))
                .orElse(null);
    }

}
