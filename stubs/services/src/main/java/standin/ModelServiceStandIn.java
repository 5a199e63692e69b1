/*
 * Stand-in for the model service (LLM, ME5S and CLIP, lenovo.pfm.*http.exe) that the program
 * starts on Windows. Here it is started by hand:
 *   java -cp service-stand-ins.jar standin.ModelServiceStandIn <port>
 * Every answer is computed from the request with TextCore, nothing is canned:
 * - /llm/token counts the tokens of T;
 * - /llm/completion and /llm/chunked answer from the prompt's material: the question is the
 *   prompt's last non-empty line that is not a bare role marker; the current turn starts at the last
 *   "User:" line (line 0 without one), whose text is the template's instruction and no candidate;
 *   the material is the turn's lines between the instruction and the question. The answer is the
 *   material's sentences that share most content words with the question, in prompt order, up to
 *   128 tokens; if none shares a word, its leading sentences. A turn with no material (plain chat)
 *   answers from the history's sentences in the same way, and when none shares a word, with the
 *   question's own content words. /chunked streams it word by word as text/event-stream, the last
 *   item with stop:true; /llm/stop ends running streams early;
 * - /me5s/completion gives E(text) in 384 dimensions, its scores in the real model's ranges (see
 *   TextCore); /me5s/query finds the intent by matching the question's words against a keyword
 *   table of InteractType identity names (lower case), always with work_assistant_general_generation
 *   at a low score, and the language zh, en or other by the script of its letters;
 * - /clip/image_completion reads the image with ImageIO and describes it with words from its pixels
 *   (orientation, brightness, dominant colours, in English and Chinese) and its file name;
 *   emb_image = emb_text = E(words) in 512 dimensions, the space of /clip/text_completion;
 * - model load, unload and status keep a small state table per model that echoes the parameters.
 * Inference works whatever that table says.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;

import static standin.Http.intOrNull;
import static standin.Http.map;
import static standin.Http.query;

public final class ModelServiceStandIn {
    static final int ANSWER_TOKENS = 128;
    static final String GENERAL = "work_assistant_general_generation";
    static final float GENERAL_SCORE = 0.1f;

    /**
     * Intent table: InteractType identity name, then words (Chinese and English) that point to it.
     * Rows are ordered from specific to general: on equal hits the earlier row scores a little more.
     */
    static final String[][] INTENTS = {
        {"work_assistant_translation", "翻译", "译成", "translate", "translation"},
        {"work_assistant_document_polishing", "润色", "改写", "polish", "rewrite", "proofread"},
        {"work_assistant_email_summary_generation", "邮件", "email", "mail"},
        {"work_assistant_meeting_invitation_generation", "会议邀请", "邀请", "invitation", "invite"},
        {"work_assistant_meeting_summary_generation", "会议纪要", "会议总结", "纪要", "minutes", "meeting summary"},
        {"work_assistant_ppt_generation", "ppt", "幻灯片", "slides", "presentation"},
        {"work_assistant_weekly_work_report_generation", "周报", "weekly report"},
        {"work_assistant_product_introduction_document_generation", "产品介绍", "product introduction"},
        {"work_assistant_product_proposal_document_generation", "产品方案", "提案", "proposal"},
        {"work_assistant_key_page_search", "哪一页", "第几页", "which page", "key page"},
        {"work_assistant_text2image", "画一", "画个", "生成图片", "draw", "paint"},
        {"work_assistant_image_search", "图片", "照片", "相片", "photo", "photos", "picture", "pictures", "image", "images"},
        {"work_assistant_document_summary", "总结", "摘要", "概括", "summary", "summarize", "summarise"},
        {"work_assistant_document_search", "文档", "文件", "查找", "搜索", "document", "documents", "file", "files", "find", "search"},
        {"self_awareness", "你是谁", "你叫什么", "who are you", "your name"},
        // a fault question outweighs the device it names; only a Chinese template exists for it
        {"service_assistant_ask_ht_trouble_knowledge", "怎么办", "无法", "故障", "失灵", "不能"},
        {"device_assistant_power_battery_charge_capacity_Get_NULL", "电量", "battery level", "battery"},
        {"device_assistant_power_battery_temperature_Get_NULL", "电池温度", "battery temperature"},
        {"device_assistant_power_power_modes_Get_NULL", "电源模式", "性能模式", "power mode"},
        {"device_assistant_display_eye_care_mode_Set_enable", "护眼", "eye care"},
        {"device_assistant_sound_dolby_atmos_Set_enable", "杜比", "dolby"},
        {"device_assistant_windows_setting_bluetooth", "蓝牙", "bluetooth"},
        {"device_assistant_system_Get_cpu", "处理器", "cpu"},
        {"device_assistant_system_Get_memory", "内存", "memory", "ram"},
        {"device_assistant_system_Get_os", "操作系统", "operating system"},
        {"device_assistant_hard_drive_remaining_space", "硬盘", "磁盘", "disk", "hard drive"},
        {"service_assistant_ask_aftersale_hotline", "客服电话", "热线", "hotline"},
        {"service_assistant_ask_warranty_status", "保修", "warranty"},
        {"service_assistant_ask_service_station", "维修点", "服务站", "service station", "repair"},
        {"open_app_word", "打开word", "open word"},
        {"open_app_excel", "excel"},
        {"open_app_outlook", "outlook"},
    };

    /** Lines that only name a speaker, skipped when looking for the question. */
    static final Set<String> ROLES = Set.of("assistant", "user", "system", "human", "bot", "ai", "answer",
            "response", "question", "query", "回答", "答案", "答", "助手", "用户", "问题", "问", "系统");

    /** Colour names (English, Chinese) for the CLIP picture words. */
    static final String[][] COLOURS = {{"black", "黑色"}, {"white", "白色"}, {"gray", "灰色"}, {"red", "红色"},
        {"orange", "橙色"}, {"yellow", "黄色"}, {"green", "绿色"}, {"cyan", "青色"}, {"blue", "蓝色"},
        {"purple", "紫色"}, {"pink", "粉色"}, {"brown", "棕色"}};

    /** One row of the model state table. */
    static final class ModelState {
        String status;
        int gpuLayers = -2;
        Integer threadNum;

        ModelState(String status) {
            this.status = status;
        }
    }

    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicLong stopEpoch = new AtomicLong();
    private final Map<String, ModelState> models = new HashMap<>(Map.of(
            "llm", new ModelState("GPU_CPU_UNLOADED"), "me5s", new ModelState("CPU_UNLOADED"),
            "clip_text", new ModelState("CPU_UNLOADED"), "clip_image", new ModelState("CPU_UNLOADED")));

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, () -> System.exit(0));
        System.out.println("Model service stand-in listening on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port, Runnable onQuit) throws IOException {
        ModelServiceStandIn s = new ModelServiceStandIn();
        String a = "/app/v1/";
        String m = a + "model/";
        Map<String, Http.Route> r = new HashMap<>();
        r.put(a + "health", ex -> map("code", 0, "health", true, "message", "ok"));
        r.put(a + "checkTask", ex -> s.inFlight.get() > 0
                ? map("code", 1, "message", s.inFlight.get() + " request(s) running") : map("code", 0, "message", "idle"));
        r.put(a + "quit", Http.quit(onQuit));
        r.put(a + "infer/llm/chunked", s.busy(s::chunked));
        r.put(a + "infer/llm/completion", s.busy(ex -> {
            String prompt = text(read(ex).path("prompt"));
            String answer = answer(prompt);
            return map("code", 0, "message", "success", "content", answer, "stop", true,
                    "tokens_evaluated", TextCore.tokens(prompt).size(), "tokens_predicted", TextCore.tokens(answer).size());
        }));
        r.put(a + "infer/llm/token", s.busy(ex ->
                map("code", 0, "message", "success", "token_num", TextCore.tokens(text(read(ex).path("prompt"))).size())));
        r.put(a + "infer/llm/stop", ex -> {
            s.stopEpoch.incrementAndGet();
            return map("code", 0, "message", "stopped");
        });
        r.put(a + "infer/me5s/completion", s.busy(ex -> {
            List<float[]> out = new ArrayList<>();
            read(ex).path("batch_text").forEach(t -> out.add(TextCore.me5s(text(t))));
            return map("code", 0, "message", "success", "embeddings", out);
        }));
        r.put(a + "infer/me5s/query", s.busy(ex -> {
            String q = text(read(ex).path("batch_text").path(0));
            return map("code", 0, "message", "success", "query", q, "s_lang", TextCore.language(q), "topN", intent(q));
        }));
        r.put(a + "infer/clip/image_completion", s.busy(ex -> picture(text(read(ex).path("image")))));
        r.put(a + "infer/clip/text_completion", s.busy(ex -> map("status", 0, "message", "success",
                "emb_text", TextCore.clip(text(read(ex).path("text"))))));
        r.put(m + "llm/status", ex -> s.status("llm"));
        r.put(m + "llm/loadTogpu", ex -> {
            Integer layers = intOrNull(query(ex).get("gpu_layers"));
            return layers == null || layers < 0 ? map("code", 1, "message", "gpu_layers must be a number >= 0")
                    : s.set("llm", "GPU_LOADED", layers, query(ex));
        });
        r.put(m + "llm/unloadTocpu", ex -> s.set("llm", "CPU_LOADED", -1, query(ex)));
        r.put(m + "llm/unloadModel", ex -> s.set("llm", "GPU_CPU_UNLOADED", -2, query(ex)));
        r.put(m + "me5s/status", ex -> s.status("me5s"));
        r.put(m + "me5s/loadTocpu", ex -> s.set("me5s", "CPU_LOADED", -1, query(ex)));
        r.put(m + "me5s/unloadFromcpu", ex -> s.set("me5s", "CPU_UNLOADED", -2, query(ex)));
        r.put(m + "clip/statusTextModel", ex -> s.status("clip_text"));
        r.put(m + "clip/loadTextTocpu", ex -> s.set("clip_text", "CPU_LOADED", -1, query(ex)));
        r.put(m + "clip/unloadTextModel", ex -> s.set("clip_text", "CPU_UNLOADED", -2, query(ex)));
        r.put(m + "clip/statusImageModel", ex -> s.status("clip_image"));
        r.put(m + "clip/loadImageTocpu", ex -> s.set("clip_image", "CPU_LOADED", -1, query(ex)));
        r.put(m + "clip/unloadImageModel", ex -> s.set("clip_image", "CPU_UNLOADED", -2, query(ex)));
        return Http.serve(port, r);
    }

    /** Counts the request as running for /checkTask while it is handled. */
    private Http.Route busy(Http.Route route) {
        return ex -> {
            inFlight.incrementAndGet();
            try {
                return route.handle(ex);
            } finally {
                inFlight.decrementAndGet();
            }
        };
    }

    private synchronized Object status(String model) {
        ModelState st = models.get(model);
        return map("code", 0, "message", "success", "status", st.status, "gpuLayers", st.gpuLayers,
                "thread_num", st.threadNum, "batch_size", null);
    }

    /** Sets a model's state; thread_num is taken from the query when given, else kept. */
    private synchronized Object set(String model, String status, int gpuLayers, Map<String, String> q) {
        ModelState st = models.get(model);
        st.status = status;
        st.gpuLayers = gpuLayers;
        Integer threads = intOrNull(q.get("thread_num"));
        if (threads != null) {
            st.threadNum = threads;
        }
        return map("code", 0, "message", model + " " + status + " gpu_layers=" + gpuLayers + " thread_num=" + st.threadNum);
    }

    private Object chunked(HttpExchange ex) throws Exception {
        String answer = answer(text(read(ex).path("prompt")));
        long epoch = stopEpoch.get();
        ex.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            int from = 0;
            for (int[] span : TextCore.spans(answer)) {
                if (stopEpoch.get() != epoch) {
                    break;
                }
                event(os, map("code", 0, "content", answer.substring(from, span[1]), "stop", false));
                from = span[1];
                Thread.sleep(5);
            }
            event(os, map("code", 0, "content", "", "stop", true));
        }
        return null;
    }

    private static void event(OutputStream os, Object item) throws IOException {
        os.write(("data: " + Http.JSON.writeValueAsString(item) + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }

    private static JsonNode read(HttpExchange ex) throws IOException {
        String body = Http.body(ex);
        return body.isBlank() ? Http.JSON.createObjectNode() : Http.JSON.readTree(body);
    }

    private static String text(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode() ? "" : n.asText();
    }

    /** The answer to a prompt, taken from the prompt's material (see the file comment). */
    static String answer(String prompt) {
        String[] lines = prompt.split("\\R");
        int qi = lines.length - 1;
        while (qi >= 0 && isRoleMarker(lines[qi])) {
            qi--;
        }
        if (qi < 0) {
            return "";
        }
        String question = withoutRole(lines[qi]);
        Set<String> qWords = new HashSet<>(TextCore.contentWords(question));
        // The turn starts at the last "User:" line, after the history; that first line is the
        // template's instruction, and the lines between it and the question are the material.
        int first = qi;
        while (first > 0 && !lines[first].stripLeading().startsWith("User:")) {
            first--;
        }
        List<String> sentences = sentences(lines, Math.min(first + 1, qi), qi);
        boolean chat = sentences.isEmpty();
        if (chat) { // a plain chat answers from the history before the turn, never with the question itself
            sentences = sentences(lines, 0, first).stream().filter(s -> !question.contains(s)).toList();
        }
        int[] score = new int[sentences.size()];
        int max = 0;
        for (int i = 0; i < score.length; i++) {
            Set<String> words = new HashSet<>(TextCore.contentWords(sentences.get(i)));
            words.retainAll(qWords);
            score[i] = words.size();
            max = Math.max(max, score[i]);
        }
        if (max == 0 && chat) {
            return TextCore.join(new ArrayList<>(new LinkedHashSet<>(TextCore.contentWords(question))));
        }
        // with no word in common, the material's leading sentences
        int threshold = max == 0 ? 0 : Math.max(1, max - max / 3);
        TreeSet<Integer> chosen = new TreeSet<>();
        int used = 0;
        List<Integer> order = IntStream.range(0, score.length).boxed()
                .sorted(Comparator.comparingInt((Integer i) -> -score[i]).thenComparingInt(i -> i)).toList();
        for (int i : order) {
            int n = TextCore.tokens(sentences.get(i)).size();
            if (score[i] >= threshold && used + n <= ANSWER_TOKENS) {
                chosen.add(i);
                used += n;
            }
        }
        if (chosen.isEmpty()) { // the best sentence alone is too long: cut it after 128 tokens
            String best = sentences.get(order.get(0));
            return best.substring(0, TextCore.spans(best).get(ANSWER_TOKENS - 1)[1]);
        }
        return TextCore.join(chosen.stream().map(sentences::get).toList());
    }

    /** The distinct sentences of lines from..to-1, without speaker labels or bare role markers. */
    static List<String> sentences(String[] lines, int from, int to) {
        String text = String.join("\n", Arrays.asList(lines).subList(from, to));
        return new ArrayList<>(new LinkedHashSet<>(TextCore.sentences(text).stream()
                .map(sp -> withoutRole(text.substring(sp[0], sp[1])))
                .filter(s -> !isRoleMarker(s)).toList()));
    }

    /** The text after a leading speaker label such as "User:" or "问题：". */
    static String withoutRole(String line) {
        return line.strip().replaceFirst("^(?i)(question|query|request|context|user|human|assistant|问题|要求|相关资料|用户|问)\\s*[:：]\\s*", "");
    }

    static boolean isRoleMarker(String line) {
        String core = line.replaceAll("<\\|[^|>]*\\|>", " ")
                .replaceAll("[\\p{Punct}\\p{IsPunctuation}\\s]+", "").toLowerCase();
        return core.isEmpty() || ROLES.contains(core);
    }

    /** topN: each label whose words occur in the question, scored n/(n+1) for n words found, minus row/1000. */
    static Map<String, Float> intent(String question) {
        String q = " " + String.join(" ", TextCore.tokens(question)) + " ";
        Map<String, Float> scores = new HashMap<>();
        for (int r = 0; r < INTENTS.length; r++) {
            String[] row = INTENTS[r];
            int hits = 0;
            for (int i = 1; i < row.length; i++) {
                if (q.contains(" " + String.join(" ", TextCore.tokens(row[i])) + " ")) {
                    hits++;
                }
            }
            if (hits > 0) {
                scores.put(row[0].toLowerCase(), Math.round(1000f * hits / (hits + 1) - r) / 1000f);
            }
        }
        scores.put(GENERAL, GENERAL_SCORE);
        Map<String, Float> topN = new LinkedHashMap<>();
        scores.entrySet().stream().sorted(Map.Entry.<String, Float>comparingByValue().reversed())
                .forEach(e -> topN.put(e.getKey(), e.getValue()));
        return topN;
    }

    /** CLIP picture vectors from words describing the pixels and the file name. */
    static Map<String, Object> picture(String path) {
        File file = new File(path);
        BufferedImage img;
        try {
            img = file.isFile() ? ImageIO.read(file) : null;
        } catch (IOException e) {
            img = null;
        }
        if (img == null) {
            return map("status", 1, "message", (file.isFile() ? "unreadable image: " : "no such file: ") + path);
        }
        String description = String.join(" ", imageWords(img, file.getName()));
        float[] v = TextCore.clip(description);
        return map("status", 0, "message", "success", "emb_image", v, "emb_text", v, "description", description);
    }

    static List<String> imageWords(BufferedImage img, String fileName) {
        int w = img.getWidth();
        int h = img.getHeight();
        int step = Math.max(1, (int) Math.sqrt((double) w * h / 10000));
        int[] count = new int[COLOURS.length];
        double brightness = 0;
        int samples = 0;
        float[] hsb = new float[3];
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int rgb = img.getRGB(x, y);
                Color.RGBtoHSB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, hsb);
                count[colour(hsb[0] * 360, hsb[1], hsb[2])]++;
                brightness += hsb[2];
                samples++;
            }
        }
        List<String> words = new ArrayList<>(w * 10 > h * 11 ? List.of("landscape", "横向")
                : h * 10 > w * 11 ? List.of("portrait", "竖向") : List.of("square", "方形"));
        words.addAll(brightness / samples >= 0.5 ? List.of("bright", "明亮") : List.of("dark", "昏暗"));
        int[] byCount = IntStream.range(0, count.length).boxed()
                .sorted(Comparator.comparingInt(i -> -count[i])).mapToInt(i -> i).toArray();
        words.addAll(List.of(COLOURS[byCount[0]]));
        if (count[byCount[1]] * 4 >= samples) { // a second colour covering a quarter of the picture
            words.addAll(List.of(COLOURS[byCount[1]]));
        }
        TextCore.tokens(fileName.replaceFirst("\\.[^.]*$", "")).stream().filter(TextCore::isWord).forEach(words::add);
        return words;
    }

    /** Index into COLOURS for a hue in degrees, saturation and brightness (0..1). */
    static int colour(float hue, float sat, float bri) {
        if (bri < 0.2f) {
            return 0;
        }
        if (sat < 0.15f) {
            return bri > 0.8f ? 1 : 2;
        }
        if ((hue < 45 || hue >= 345) && bri < 0.6f) {
            return 11;
        }
        float[] upper = {15, 45, 70, 165, 195, 255, 290, 345}; // red, orange, ... pink
        for (int i = 0; i < upper.length; i++) {
            if (hue < upper[i]) {
                return 3 + i;
            }
        }
        return 3;
    }
}
