/*
 * Stand-in for the NLP service (document parsing, lenovo.pfm.nlp.exe) that the program starts on
 * Windows. Here it is started by hand:
 *   java -cp service-stand-ins.jar standin.NlpServiceStandIn <port>
 * Every answer is computed from the request with TextCore, nothing is canned:
 * - /knowledge/parse reads the file named in the form field "file": .txt and .md as UTF-8, .pdf
 *   page by page with PDFBox, .pptx slide by slide (the text runs of each slide's XML), .eml as its
 *   body, with the mail's subject and addresses (From, To, Cc) as every chunk's properties
 *   "subject" and "mail_list"; other types: status 1; no such file: status 2; unreadable: status 4.
 *   The text is cut into sentences; whole sentences are packed into parents of at most
 *   parent_chunk_size tokens of T (a longer sentence is cut at token boundaries), and each parent
 *   into children of at most chunk_size tokens, never across a page or slide. Each child names its
 *   parent's chunk_num and carries its token count, page, language and its 5 most frequent words;
 *   the document gets its 10 most frequent words and the ME5S vector of those words.
 *   page_content_emb stays null (the program asks the model service for those vectors) and "texts"
 *   stays empty (the program does not read it), which keeps replies small: the program's client
 *   buffers at most 16 MiB;
 * - /cancel makes running parses answer status 3 "cancelled"; /listen says 2001 while one runs;
 * - /keyword-controller stores thread_num and batch_size, /keyword-params echoes them.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static standin.Http.map;

public final class NlpServiceStandIn {
    /** A piece of text no longer than a child chunk, with the page it comes from. */
    record Unit(int page, String text, int tokens) {
    }

    /** Thrown inside a parse when /cancel was called after it began. */
    static final class Cancelled extends Exception {
    }

    private final AtomicInteger running = new AtomicInteger();
    private final AtomicLong cancelEpoch = new AtomicLong();
    private Integer threadNum = 1;
    private Integer batchSize;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, () -> System.exit(0));
        System.out.println("NLP service stand-in listening on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port, Runnable onQuit) throws IOException {
        NlpServiceStandIn s = new NlpServiceStandIn();
        String a = "/api/v1/";
        Map<String, Http.Route> r = new HashMap<>();
        r.put(a + "knowledge/parse", s::parse);
        r.put(a + "heath-check", ex -> map("status", 200, "message", "ok"));
        r.put(a + "cancel", ex -> {
            s.cancelEpoch.incrementAndGet();
            return map("status", 0, "message", "cancelled " + s.running.get() + " running parse(s)");
        });
        r.put(a + "listen", ex -> s.running.get() > 0
                ? map("code", 2001, "message", "parsing") : map("code", 0, "message", "idle"));
        r.put(a + "keyword-params", ex -> s.params());
        r.put(a + "keyword-controller", ex -> s.update(Http.body(ex)));
        r.put(a + "nlp-quit", Http.quit(onQuit));
        return Http.serve(port, r);
    }

    private synchronized Object params() {
        return map("code", 0, "message", "success", "status", "CPU_LOADED", "gpuLayers", -1,
                "thread_num", threadNum, "batch_size", batchSize);
    }

    private synchronized Object update(String body) throws IOException {
        JsonNode req = Http.JSON.readTree(body.isBlank() ? "{}" : body);
        if (req.path("thread_num").canConvertToInt()) {
            threadNum = req.path("thread_num").asInt();
        }
        if (req.path("batch_size").canConvertToInt()) {
            batchSize = req.path("batch_size").asInt();
        }
        return map("code", 0, "message", "thread_num=" + threadNum + " batch_size=" + batchSize);
    }

    private Object parse(HttpExchange ex) throws IOException {
        Map<String, String> p = Http.params(Http.body(ex));
        int parentSize = positive(p.get("parent_chunk_size"), 256);
        int childSize = Math.min(positive(p.get("chunk_size"), 128), parentSize);
        long epoch = cancelEpoch.get();
        running.incrementAndGet();
        try {
            return parse(p.get("file"), parentSize, childSize, epoch);
        } catch (Cancelled c) {
            return map("status", 3, "message", "cancelled");
        } finally {
            running.decrementAndGet();
        }
    }

    /**
     * The text of each slide of a .pptx, in slide order.
     */
    static List<String> slides(Path path) throws IOException {
        Pattern slide = Pattern.compile("ppt/slides/slide(\\d+)\\.xml");
        Pattern run = Pattern.compile("<a:t>([^<]*)</a:t>");
        TreeMap<Integer, String> texts = new TreeMap<>();
        try (ZipFile zip = new ZipFile(path.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                Matcher name = slide.matcher(entry.getName());
                if (name.matches()) {
                    Matcher runs = run.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                    StringBuilder text = new StringBuilder();
                    while (runs.find()) {
                        text.append(runs.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                                .replace("&apos;", "'").replace("&amp;", "&")).append('\n');
                    }
                    texts.put(Integer.parseInt(name.group(1)), text.toString());
                }
            }
        }
        return new ArrayList<>(texts.values());
    }

    private static int positive(String s, int fallback) {
        Integer v = Http.intOrNull(s);
        return v == null || v <= 0 ? fallback : v;
    }

    private void checkCancel(long epoch) throws Cancelled {
        if (cancelEpoch.get() != epoch) {
            throw new Cancelled();
        }
    }

    Object parse(String file, int parentSize, int childSize, long epoch) throws Cancelled {
        Path path = file == null || file.isBlank() ? null : Path.of(file);
        if (path == null || !Files.isRegularFile(path)) {
            return map("status", 2, "message", "file not found: " + file);
        }
        String name = path.getFileName().toString();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        List<String> pages = new ArrayList<>();
        Map<String, Object> properties = Map.of();
        try {
            switch (ext) {
                case "txt", "md" -> pages.add(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
                case "pdf" -> {
                    try (PDDocument doc = Loader.loadPDF(path.toFile())) {
                        PDFTextStripper stripper = new PDFTextStripper();
                        for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                            checkCancel(epoch);
                            stripper.setStartPage(i);
                            stripper.setEndPage(i);
                            pages.add(stripper.getText(doc));
                        }
                    }
                }
                case "pptx" -> pages.addAll(slides(path));
                case "eml" -> {
                    String[] mail = Files.readString(path, StandardCharsets.UTF_8).replace("\r\n", "\n").split("\n\n", 2);
                    List<String> addresses = new ArrayList<>();
                    for (String field : List.of("From", "To", "Cc")) {
                        for (String address : header(mail[0], field).split(",")) {
                            if (!address.isBlank()) {
                                addresses.add(address.strip());
                            }
                        }
                    }
                    properties = map("subject", header(mail[0], "Subject"), "mail_list", addresses);
                    pages.add(mail.length > 1 ? mail[1] : "");
                }
                default -> {
                    return map("status", 1, "message", "unsupported file type: ." + ext);
                }
            }
        } catch (IOException e) {
            return map("status", 4, "message", "cannot read " + file + ": " + e.getMessage());
        }
        checkCancel(epoch);

        List<Unit> units = new ArrayList<>();
        for (int pg = 0; pg < pages.size(); pg++) {
            String text = pages.get(pg);
            for (int[] sentence : TextCore.sentences(text)) {
                String s = text.substring(sentence[0], sentence[1]);
                // A sentence longer than a child is cut after its commas and colons, then at tokens.
                String[] clauses = TextCore.tokens(s).size() > childSize ? s.split("(?<=[，,、：:])") : new String[] {s};
                for (String clause : clauses) {
                    List<int[]> spans = TextCore.spans(clause);
                    for (int k = 0; k < spans.size(); k += childSize) {
                        int end = Math.min(k + childSize, spans.size());
                        units.add(new Unit(pg + 1, clause.substring(spans.get(k)[0], spans.get(end - 1)[1]), end - k));
                    }
                }
            }
        }
        List<Object> parents = new ArrayList<>();
        List<Object> children = new ArrayList<>();
        List<List<Unit>> parentGroups = pack(units, parentSize);
        for (int num = 0; num < parentGroups.size(); num++) {
            checkCancel(epoch);
            List<Unit> group = parentGroups.get(num);
            parents.add(chunk(join(group), group.get(0).page(), num, file, properties));
            for (List<Unit> child : pack(group, childSize)) {
                children.add(chunk(join(child), child.get(0).page(), num, file, properties));
            }
        }
        List<String> keywords = TextCore.topWords(String.join("\n", pages), 10);
        Map<String, Object> doc = map("docName", name, "preview_file", null, "texts", List.of(), "keywords", keywords,
                "keywordsEmb", TextCore.me5s(String.join(" ", keywords)),
                "docs", children, "parent_chunks", parents);
        return map("status", 0, "message", "success", "object", List.of(doc));
    }

    /** Packs units in order into groups of at most max tokens (each unit is at most max), one page each. */
    static List<List<Unit>> pack(List<Unit> units, int max) {
        List<List<Unit>> out = new ArrayList<>();
        List<Unit> cur = new ArrayList<>();
        int size = 0;
        for (Unit u : units) {
            if (!cur.isEmpty() && (size + u.tokens() > max || u.page() != cur.get(0).page())) {
                out.add(cur);
                cur = new ArrayList<>();
                size = 0;
            }
            cur.add(u);
            size += u.tokens();
        }
        if (!cur.isEmpty()) {
            out.add(cur);
        }
        return out;
    }

    /** The units' texts joined with TextCore.join. */
    static String join(List<Unit> units) {
        return TextCore.join(units.stream().map(Unit::text).toList());
    }

    /** The value of a mail header field, or "" when the mail has none. */
    static String header(String headers, String field) {
        Matcher value = Pattern.compile("(?im)^" + field + ":[ \\t]*(.*)$").matcher(headers);
        return value.find() ? value.group(1).strip() : "";
    }

    private static Map<String, Object> chunk(String text, int page, int parentNum, String source, Map<String, Object> properties) {
        Map<String, Object> meta = map("bbox", List.of(), "source", source, "page", page,
                "child_token_num", TextCore.tokens(text).size(), "chunk_num", parentNum,
                "chunk_keywords", TextCore.topWords(text, 5), "language", TextCore.language(text));
        return map("page_content", text, "page_content_emb", null, "metadata", meta, "properties", properties);
    }
}
