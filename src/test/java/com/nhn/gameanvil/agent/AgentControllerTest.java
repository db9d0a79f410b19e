/*
 * Boots the whole agent and drives its HTTP endpoints through MockMvc, checking JSON result codes
 * and bodies. Outbound downloads are answered by a MockRestServiceServer bound to the shared
 * RestTemplate, so no real admin is contacted. Each test works in its own temporary folder. The
 * jar test builds a runnable jar from Sleeper and launches it as a real child process.
 */
package com.nhn.gameanvil.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.nhn.gameanvil.agent.service.common.AdminUrl;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.client.RestTemplate;

/**
 * The admin URL set here is the host and port that the mocked download requests are matched
 * against.
 */
@SpringBootTest(properties = "admin.url=http://127.0.0.1:9")
@AutoConfigureMockMvc
class AgentControllerTest {
    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private RestTemplate restTemplate;

    @TempDir
    Path dir;

    /** the main class of the jar that the tests launch */
    public static class Sleeper {
        public static void main(String[] args) throws InterruptedException {
            System.out.println("started " + String.join(" ", args));
            Thread.sleep(60000);
        }
    }

    private ResultActions call(String uri) throws Exception {
        return mockMvc.perform(get(uri));
    }

    private ResultActions postJson(String uri, String json) throws Exception {
        return mockMvc.perform(post(uri).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    /**
     * Checks only header.resultCode: 0 is SUCCESS and the negative values are the ResultCode
     * constants.
     */
    private void expectCode(ResultActions result, int code) throws Exception {
        result.andExpect(jsonPath("$.header.resultCode").value(code));
    }

    @Test
    void startSetsAdminUrlAndAnswersHeartbeat() throws Exception {
        assertThat(AdminUrl.get()).isEqualTo("http://127.0.0.1:9");
        call("/heartbeat").andExpect(jsonPath("$.header.isSuccessful").value(true));
    }

    @Test
    void startStopAndWatchJar() throws Exception {
        // Resource name of the compiled Sleeper class, e.g.
        // com/nhn/gameanvil/agent/AgentControllerTest$Sleeper.class. It is used both to read the
        // class from the test classpath and as the jar entry name, so java -jar can load it.
        String name = Sleeper.class.getName().replace('.', '/') + ".class";
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class is what java -jar starts.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Sleeper.class.getName());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("game.jar")), manifest);
             InputStream classFile = getClass().getClassLoader().getResourceAsStream(name)) {
            jar.putNextEntry(new JarEntry(name));
            classFile.transferTo(jar);
        }
        String query = "?type=server&path=" + dir + "&fileName=game.jar";
        String alive = "/heartbeat/instance?path=" + dir;

        expectCode(call("/start/1" + query + "&config=cfg&vmOption=-Xmx64m"), 0);
        call(alive).andExpect(jsonPath("$.body.isAlive").value(true));
        Path log = dir.resolve("log/1.log");
        // Polls up to 100 times at 100 ms, about 10 seconds, because the child writes its log
        // after start has already returned.
        for (int i = 0; i < 100 && (!Files.exists(log) || Files.size(log) == 0); i++) {
            Thread.sleep(100);
        }
        // The log line shows the config value cfg reached the program as its argument.
        assertThat(Files.readString(log)).contains("started cfg");
        expectCode(call("/stop/1" + query), 0);
        call(alive).andExpect(jsonPath("$.body.isAlive").value(false));
        // A second stop finds no map entry left and answers PROCESS_NOT_RUNNING (-1004).
        expectCode(call("/stop/1" + query), -1004);

        // Repeats start and stop through JSON bodies with a second instance id; config and
        // vmOption are absent, so they are left out of the command.
        String body = "{\"instanceId\":\"2\",\"type\":\"test\",\"path\":\"" + dir + "\",\"fileName\":\"game.jar\"}";
        expectCode(postJson("/start/instance", body), 0);
        call(alive).andExpect(jsonPath("$.body.isAlive").value(true));
        expectCode(postJson("/stop/instance", body), 0);
        call(alive).andExpect(jsonPath("$.body.isAlive").value(false));

        // The type foo is rejected with FILE_EXECUTE_INVALID_TYPE (-1001), and a missing jar with
        // FILE_NOT_FOUND (-1002).
        expectCode(call("/start/1?type=foo&path=" + dir + "&fileName=game.jar&config=&vmOption="), -1001);
        expectCode(call("/start/1?type=server&path=" + dir + "&fileName=none.jar&config=&vmOption="), -1002);
        // clear-file deletes the jar; deleting it again fails with FILE_NOT_FOUND.
        expectCode(call("/clear-file/1" + query), 0);
        assertThat(dir.resolve("game.jar")).doesNotExist();
        expectCode(call("/clear-file/1" + query), -1002);
    }

    @Test
    void downloadFromAdmin() throws Exception {
        // Binding replaces the RestTemplate's request factory, so every DeployService request
        // meets these expectations in order. bufferContent lets the response body be read more
        // than once.
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).bufferContent().build();
        server.expect(requestTo("http://127.0.0.1:9/download/server/game.jar?instanceId=1"))
                .andRespond(withSuccess(new byte[] {1, 2, 3}, MediaType.APPLICATION_OCTET_STREAM));
        server.expect(requestTo("http://127.0.0.1:9/download/server/none.jar?instanceId=1"))
                .andRespond(withStatus(HttpStatus.NOT_FOUND));

        expectCode(call("/download/1?type=server&path=" + dir + "&fileName=game.jar"), 0);
        assertThat(dir.resolve("game.jar")).hasBinaryContent(new byte[] {1, 2, 3});
        // A 404 from the admin makes the RestTemplate throw inside save(), which turns into
        // DOWNLOAD_FAILED (-2002).
        expectCode(call("/download/1?type=server&path=" + dir + "&fileName=none.jar"), -2002);
        server.verify();

        // Clearing the shared static URL checks ADMIN_URL_EMPTY. The finally restores it because
        // AdminUrl outlives this test and other tests expect it.
        AdminUrl.set("");
        try {
            expectCode(call("/download/1?type=server&path=" + dir + "&fileName=game.jar"), -2001);
        } finally {
            AdminUrl.set("http://127.0.0.1:9");
        }
    }

    @Test
    void downloadFromUriWithToken() throws Exception {
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).bufferContent().build();
        server.expect(requestTo("http://127.0.0.1:9/bucket/test.jar"))
                .andExpect(header("X-Auth-Token", "tok"))
                .andRespond(withSuccess(new byte[] {4, 5}, MediaType.APPLICATION_OCTET_STREAM));

        // The bytes land in test.jar, named from the last URI segment. The header expectation
        // checks that the token was sent as X-Auth-Token.
        expectCode(postJson("/download/instance", "{\"path\":\"" + dir + "\",\"downloadUri\":\"http://127.0.0.1:9/bucket/test.jar\",\"token\":\"tok\"}"), 0);
        assertThat(dir.resolve("test.jar")).hasBinaryContent(new byte[] {4, 5});
        server.verify();
    }

    @Test
    void readLogFiles() throws Exception {
        Files.createDirectories(dir.resolve("log"));
        // Two log files make the list length 2; game.log starts as 4 bytes.
        Files.writeString(dir.resolve("log/game.log"), "one\n");
        Files.writeString(dir.resolve("log/1.log"), "");
        String base = "/log/1/get-file?type=server&path=" + dir + "&logFileName=game.log&offset=";

        call("/log/1/get-file-list?type=server&path=" + dir).andExpect(jsonPath("$.body.fileList.length()").value(2));
        call(base + 0).andExpect(jsonPath("$.body.text").value("one\n")).andExpect(jsonPath("$.body.offset").value(4));
        // Reading at the end of the file returns empty text rather than an error.
        call(base + 4).andExpect(jsonPath("$.body.text").value(""));
        Files.writeString(dir.resolve("log/game.log"), "one\ntwo\n");
        // After the file grows, the saved offset 4 picks up only the new line and the offset moves
        // to 8.
        call(base + 4).andExpect(jsonPath("$.body.text").value("two\n")).andExpect(jsonPath("$.body.offset").value(8));
        call("/log/1/get-file-size?type=server&path=" + dir + "&logFileName=game.log").andExpect(jsonPath("$.body.size").value(8));
        try (RandomAccessFile big = new RandomAccessFile(dir.resolve("log/game.log").toFile(), "rw")) {
            // Extends the file to 3 GiB of zero bytes to check that one read stops at 1 MiB (1 <<
            // 20) and that the offset reports this.
            big.setLength(3L << 30);
        }
        call(base + 0).andExpect(jsonPath("$.body.text", startsWith("one\ntwo\n"))).andExpect(jsonPath("$.body.offset").value(1 << 20));
        expectCode(call("/log/1/get-file-size?type=server&path=" + dir + "&logFileName=none.log"), -1002);
        // A path with no log folder makes list() return null, reported as FILE_NOT_FOUND.
        expectCode(call("/log/1/get-file-list?type=server&path=" + dir.resolve("none")), -1002);
    }

    @Test
    void keepAndCollectAlarms() throws Exception {
        expectCode(call("/alarm?id=a&code=7&message=disk"), 0);
        call("/alarm?id=b&code=8&message=cpu");
        call("/alarm/get?id=a").andExpect(jsonPath("$.body.code").value(7)).andExpect(jsonPath("$.body.message").value("disk"));
        expectCode(call("/alarm/get?id=zzz"), -3001);
        // Both alarms are still present because get does not remove them. get-list drains them, so
        // the second call returns none.
        call("/alarm/get-list").andExpect(jsonPath("$.body.alarmList.length()").value(2));
        call("/alarm/get-list").andExpect(jsonPath("$.body.alarmList.length()").value(0));
    }
}
