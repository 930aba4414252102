/*
 * Stand-in for the game server (host side, for the start and the tests), on NanoHTTPD.
 * game/manageapi/filelist lists a folder's sound files (real sizes and MD5 checksums) and serves them
 * under sounds/, but answers 404 for those named in lostSounds; game/shop/callback answers the header
 * Status: 200 when receipt, signature and paymentId are posted and not empty, else 400; any other
 * game/ page is plain HTML naming its path. Every game/
 * response sets a cookie for a client that sends none, and X-Open-Social-Id: the client's own, else
 * a new one.
 */
package info.zenberex.fwe.anotherprince.host;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer extends NanoHTTPD {
    private final File soundDir;
    private final AtomicInteger nextSocialId = new AtomicInteger(10001);
    final AtomicInteger busy = new AtomicInteger();
    /** The request headers of the last game/ request, names in lower case. */
    public volatile Map<String, String> lastHeaders;
    /** Listed sound files that the server answers 404 for, as one that lost them. */
    public final Set<String> lostSounds = ConcurrentHashMap.newKeySet();

    public GameServer(int port, File soundDir) {
        super("localhost", port);
        this.soundDir = soundDir;
    }

    @Override
    public Response serve(IHTTPSession session) {
        busy.incrementAndGet();
        try {
            String path = session.getUri();
            if (path.startsWith("/sounds/")) {
                File file = new File(soundDir, path.substring("/sounds/".length()));
                if (!file.isFile() || lostSounds.contains(file.getName())) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                return newFixedLengthResponse(Response.Status.OK, "audio/wav", new FileInputStream(file), file.length());
            }
            if (!path.startsWith("/game/")) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            }

            Response response;
            if (path.equals("/game/manageapi/filelist")) {
                response = newFixedLengthResponse(Response.Status.OK, "application/json", new Gson().toJson(fileList()));
            } else if (path.equals("/game/shop/callback")) {
                session.parseBody(new HashMap<String, String>());
                Map<String, String> params = session.getParms();
                boolean complete = true;
                for (String name : new String[] {"receipt", "signature", "paymentId"}) {
                    complete &= params.get(name) != null && !params.get(name).isEmpty();
                }
                response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, complete ? "ok" : "incomplete");
                response.addHeader("Status", complete ? "200" : "400");
            } else {
                response = newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<html><body>" + path.substring(1) + "</body></html>");
            }

            Map<String, String> headers = lastHeaders = session.getHeaders();
            String cookie = headers.get("cookie");
            if (cookie == null || cookie.isEmpty()) {
                response.addHeader("Set-Cookie", "sid=" + UUID.randomUUID().toString().replace("-", ""));
            }
            String socialId = headers.get("x-open-social-id");
            response.addHeader("X-Open-Social-Id", socialId != null ? socialId : String.valueOf(nextSocialId.getAndIncrement()));
            return response;
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        } finally {
            busy.decrementAndGet();
        }
    }

    private List<Map<String, String>> fileList() throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        File[] files = soundDir.listFiles();
        if (files == null) return list;
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile()) continue;
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("fileName", file.getName());
            entry.put("url", "http://localhost:" + getListeningPort() + "/sounds/" + file.getName());
            entry.put("size", String.valueOf(file.length()));
            entry.put("checksum", md5(file));
            list.add(entry);
        }
        return list;
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
