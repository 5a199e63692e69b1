/*
 * Maps each prompt kind to the name of a template text file and an integer kvCacheIndex, both
 * exposed as public final fields that callers read directly. Most kinds come in _CN and _EN pairs
 * whose file names end in _cn.txt and _en.txt, so each language variant is a separate constant.
 * kvCacheIndex is -1 for every constant except AIGC (0) and SUMMARY_QA (3). Nothing maps a file
 * name back to its constant, and one file name is shared by two constants.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

public enum TemplateType {


  /**
   * Document summaries use three numbered rounds, and each round and language has its own file.
   */
  DOCUMENT_SUMMARY_ROUND1_PROMPT_TEMPLATE_CN("document_summary_round1_prompt_template_cn.txt",
      -1),
  DOCUMENT_SUMMARY_ROUND1_PROMPT_TEMPLATE_EN("document_summary_round1_prompt_template_en.txt",
      -1),
  DOCUMENT_SUMMARY_ROUND2_PROMPT_TEMPLATE_CN("document_summary_round2_prompt_template_cn.txt",
      -1),
  DOCUMENT_SUMMARY_ROUND2_PROMPT_TEMPLATE_EN("document_summary_round2_prompt_template_en.txt",
      -1),
  DOCUMENT_SUMMARY_ROUND3_PROMPT_TEMPLATE_CN("document_summary_round3_prompt_template_cn.txt",
      -1),
  DOCUMENT_SUMMARY_ROUND3_PROMPT_TEMPLATE_EN("document_summary_round3_prompt_template_en.txt",
      -1),
  /**
   * These file names leave out the GENERATION word that appears in the constant names, so
   * searching for one spelling will not find the other.
   */
  MEETING_SUMMARY_GENERATION_ROUND1_PROMPT_TEMPLATE_CN("meeting_summary_round1_prompt_template_cn.txt",
      -1),
  MEETING_SUMMARY_GENERATION_ROUND1_PROMPT_TEMPLATE_EN("meeting_summary_round1_prompt_template_en.txt",
      -1),
  MEETING_SUMMARY_GENERATION_ROUND2_PROMPT_TEMPLATE_CN("meeting_summary_round2_prompt_template_cn.txt",
      -1),
  MEETING_SUMMARY_GENERATION_ROUND2_PROMPT_TEMPLATE_EN("meeting_summary_round2_prompt_template_en.txt",
      -1),
  /**
   * The SHORT constants load their own meeting_summary_short files, separate from the full meeting
   * summary rounds above.
   */
  MEETING_SUMMARY_GENERATION_SHORT_ROUND1_PROMPT_TEMPLATE_CN("meeting_summary_short_round1_prompt_template_cn.txt",
      -1),
  MEETING_SUMMARY_GENERATION_SHORT_ROUND1_PROMPT_TEMPLATE_EN("meeting_summary_short_round1_prompt_template_en.txt",
      -1),
  MEETING_SUMMARY_GENERATION_SHORT_ROUND2_PROMPT_TEMPLATE_CN("meeting_summary_short_round2_prompt_template_cn.txt",
      -1),
  MEETING_SUMMARY_GENERATION_SHORT_ROUND2_PROMPT_TEMPLATE_EN("meeting_summary_short_round2_prompt_template_en.txt",
      -1),
  EMAIL_SUMMARY_GENERATION_ROUND1_PROMPT_TEMPLATE_CN("email_summary_round1_prompt_template_cn.txt", -1),
  EMAIL_SUMMARY_GENERATION_ROUND1_PROMPT_TEMPLATE_EN("email_summary_round1_prompt_template_en.txt", -1),
  EMAIL_SUMMARY_GENERATION_ROUND2_PROMPT_TEMPLATE_CN("email_summary_round2_prompt_template_cn.txt", -1),
  EMAIL_SUMMARY_GENERATION_ROUND2_PROMPT_TEMPLATE_EN("email_summary_round2_prompt_template_en.txt", -1),
  MEETING_INVITATION_GENERATION_PROMPT_TEMPLATE_CN("meeting_invitation_prompt_template_cn.txt", -1),
  MEETING_INVITATION_GENERATION_PROMPT_TEMPLATE_EN("meeting_invitation_prompt_template_en.txt", -1),
  /**
   * PPT summaries follow the same three-round, two-language layout as document summaries.
   */
  PPT_SUMMARY_ROUND1_PROMPT_TEMPLATE_CN("ppt_summary_round1_prompt_template_cn.txt", -1),
  PPT_SUMMARY_ROUND1_PROMPT_TEMPLATE_EN("ppt_summary_round1_prompt_template_en.txt", -1),
  PPT_SUMMARY_ROUND2_PROMPT_TEMPLATE_CN("ppt_summary_round2_prompt_template_cn.txt", -1),
  PPT_SUMMARY_ROUND2_PROMPT_TEMPLATE_EN("ppt_summary_round2_prompt_template_en.txt", -1),
  PPT_SUMMARY_ROUND3_PROMPT_TEMPLATE_CN("ppt_summary_round3_prompt_template_cn.txt", -1),
  PPT_SUMMARY_ROUND3_PROMPT_TEMPLATE_EN("ppt_summary_round3_prompt_template_en.txt", -1),
  DOCUMENT_POLISHING_PROMPT_TEMPLATE_CN("document_polishing_prompt_template_cn.txt",-1),
  DOCUMENT_POLISHING_PROMPT_TEMPLATE_EN("document_polishing_prompt_template_en.txt",-1),
  DOCUMENT_POLISHING_SHORT_PROMPT_TEMPLATE_CN("document_polishing_short_prompt_template_cn.txt",-1),
  DOCUMENT_POLISHING_SHORT_PROMPT_TEMPLATE_EN("document_polishing_short_prompt_template_en.txt",-1),
  /**
   * The product introduction files use the shorter product_intro name rather than the constant's
   * wording.
   */
  PRODUCT_INTRODUCTION_DOCUMENT_GENERATION_PROMPT_TEMPLATE_CN("product_intro_prompt_template_cn.txt",-1),
  PRODUCT_INTRODUCTION_DOCUMENT_GENERATION_PROMPT_TEMPLATE_EN("product_intro_prompt_template_en.txt",-1),

  /**
   * Device templates have no language suffix, and the prompt and item templates point at separate
   * files.
   */
  DEVICE_PROMPT_TEMPLATE("device_prompt_template.txt", -1),
  DEVICE_ITEM_TEMPLATE("device_item_template.txt", -1),

  /**
   * CHAT is language-neutral, and its file is named free_chat rather than chat.
   */
  CHAT("free_chat_prompt_template.txt", -1),

  KBQA_PROMPT_TEMPLATE_CN("knowledge_base_prompt_template_cn.txt", -1),
  KBQA_PROMPT_TEMPLATE_EN("knowledge_base_prompt_template_en.txt", -1),

  /**
   * These constants load the multi_turn_kbqa files, which are different files from the
   * knowledge_base ones used by the KBQA constants above.
   */
  GENERAL_GENERATION_PROMPT_TEMPLATE_CN("multi_turn_kbqa_prompt_template_cn.txt", -1),
  GENERAL_GENERATION_PROMPT_TEMPLATE_EN("multi_turn_kbqa_prompt_template_en.txt", -1),


  /**
   * SUMMARY_LONG and SUMMARY_SHORT both load prompt_template.txt with index -1, so their field
   * values are identical and only the constant itself tells them apart.
   */
  SUMMARY_LONG("prompt_template.txt", -1),
  SUMMARY_SHORT("prompt_template.txt", -1),

  /**
   * AIGC loads a _cn file but has no _EN twin, and it is one of only two constants whose
   * kvCacheIndex is not -1.
   */
  AIGC("document_generation_prompt_template_cn.txt", 0),

  /**
   * This file name puts _prompt after template, the reverse of the _prompt_template order used
   * elsewhere.
   */
  SUMMARY_QA("summary_template_prompt_cn.txt", 3),

  /**
   * BASE_HOT has a language-neutral file plus _CN and _EN variants, whereas BASE_COLD below has
   * only the neutral file.
   */
  BASE_HOT("base_hot_prompt_template.txt", -1),
  BASE_HOT_CN("base_hot_prompt_template_cn.txt", -1),
  BASE_HOT_EN("base_hot_prompt_template_en.txt", -1),
  BASE_COLD("base_cold_prompt_template.txt", -1),

  BASE_COLD_QUESTION("base_cold_question_template.txt", -1),

  REWRITE("rewrite_prompt_template.txt", -1),

  /**
   * 工作助手--项目状态总结Prompt
   */
  PROJECT_STATUS_SUMMARY_GENERATION_PROMPT_TEMPLATE_CN("project_status_summary_prompt_template_cn.txt",-1),
  PROJECT_STATUS_SUMMARY_GENERATION_PROMPT_TEMPLATE_EN("project_status_summary_prompt_template_en.txt",-1),


  /**
   * 翻译模板
   */
  TRANSLATION_PROMPT_TEMPLATE_CN("translation_prompt_template_cn.txt",-1),
  TRANSLATION_PROMPT_TEMPLATE_EN("translation_prompt_template_en.txt",-1),

  /**
   * The SHORT translation files are separate from the full ones; polishing and weekly reports use
   * the same SHORT split.
   */
  TRANSLATION_SHORT_PROMPT_TEMPLATE_CN("translation_short_prompt_template_cn.txt",-1),
  TRANSLATION_SHORT_PROMPT_TEMPLATE_EN("translation_short_prompt_template_en.txt",-1),

  /**
   * 商业文档撰写模板
   */
  PRODUCT_PROPOSAL_DOCUMENT_GENERATION_PROMPT_TEMPLATE_CN("product_proposal_document_generation_prompt_template_cn.txt",-1),
  PRODUCT_PROPOSAL_DOCUMENT_GENERATION_PROMPT_TEMPLATE_EN("product_proposal_document_generation_prompt_template_en.txt",-1),

  WEEKLY_WORK_REPORT_GENERATION_PROMPT_TEMPLATE_CN("weekly_work_report_generation_prompt_template_cn.txt",-1),
  WEEKLY_WORK_REPORT_GENERATION_PROMPT_TEMPLATE_EN("weekly_work_report_generation_prompt_template_en.txt",-1),
  WEEKLY_WORK_REPORT_GENERATION_SHORT_PROMPT_TEMPLATE_CN("weekly_work_report_generation_short_prompt_template_cn.txt",-1),
  WEEKLY_WORK_REPORT_GENERATION_SHORT_PROMPT_TEMPLATE_EN("weekly_work_report_generation_short_prompt_template_en.txt",-1),
  SELF_EVALUATION_REPORT_GENERATION_PROMPT_TEMPLATE_CN("self_evaluation_report_generation_prompt_template_cn.txt",-1),
  SELF_EVALUATION_REPORT_GENERATION_PROMPT_TEMPLATE_EN("self_evaluation_report_generation_prompt_template_en.txt",-1),
  RESUME_POLISHING_PROMPT_TEMPLATE_CN("resume_polishing_prompt_template_cn.txt",-1),
  RESUME_POLISHING_PROMPT_TEMPLATE_EN("resume_polishing_prompt_template_en.txt",-1),

  // 商业文案
  BUSINESS_COPY_GENERATION_ROUND1_PROMPT_TEMPLATE_CN("business_copy_generation_round1_prompt_template_cn.txt",-1),
  BUSINESS_COPY_GENERATION_ROUND1_PROMPT_TEMPLATE_EN("business_copy_generation_round1_prompt_template_en.txt",-1),
  BUSINESS_COPY_GENERATION_ROUND2_PROMPT_TEMPLATE_CN("business_copy_generation_round2_prompt_template_cn.txt",-1),
  /**
   * The last constant, ASK_HT_TROUBLE_KNOWLEDGE_PROMPT_TEMPLATE_CN, has no _EN twin and closes the
   * list with a semicolon, so a constant appended after it must take over that semicolon.
   */
  BUSINESS_COPY_GENERATION_ROUND2_PROMPT_TEMPLATE_EN("business_copy_generation_round2_prompt_template_en.txt",-1),

  /**
   * 服务助手 客户故障知识库
   */
  ASK_HT_TROUBLE_KNOWLEDGE_PROMPT_TEMPLATE_CN("service_assistant_prompt_template_cn.txt",-1);


  /**
   * Holds a bare file name with no directory, and the value is not unique across constants.
   */
  public final String promptTemplate;
  /**
   * This boxed Integer is never null here, because every constant passes a literal; its only
   * values are -1, 0 and 3.
   */
  public final Integer kvCacheIndex;

  /**
   * Enum constructors are implicitly private, so both values are fixed per constant when the class
   * loads, and the final fields keep them from changing.
   */
  TemplateType(String promptTemplate, Integer kvCacheIndex) {
    this.promptTemplate = promptTemplate;
    this.kvCacheIndex = kvCacheIndex;
  }
}
