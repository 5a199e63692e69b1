package com.lenovo.research.cv.lgpt.sc.application.service;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.Prompt;

import java.util.List;

/**
 * Create, read, update and delete operations for prompts; ids come from storage.
 */
public interface IPromptService {
    /**
     * add Prompt info
     *
     * @param prompt Prompt
     */
    Long addPrompt(Prompt prompt);

    /**
     * update Prompt info
     *
     * @param prompt Prompt
     */
    void updatePrompt(Prompt prompt);

    /**
     * delete Prompt info
     *
     * @param id promptId
     */
    void deletePromptById(Long id);

    /**
     * get Prompt by id
     *
     * @param promptId promptId
     * @return Prompt
     */
    Prompt getPromptById(Long promptId);

    /**
     * get Prompt list by criteria
     *
     * @param name criteria
     * @return Prompt List
     */
    List<Prompt> getPromptListByCriteria(String name);
}
