/*
 * Answers each WebSocket text message by running a Python script and sending the script's output
 * back to the client. Before running it, the handler loads the templates of a fixed user, writes a
 * rule file built from that user's cel directory, and passes the message and the rule file path to
 * the script. Sessions are added to a map on connect and removed on close. Replies go through an
 * 8-thread pool, and each send is synchronized on its session so that two replies to one session
 * never write at once. Any failure during handling sends a fixed busy message instead.
 */
package com.solronor.handler;

import com.alibaba.fastjson.JSONArray;
import com.solronor.entity.Template;
import com.solronor.service.ITemplateService;
import com.solronor.util.CacheManager;
import com.solronor.util.RuleGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class ChatWebSocketHandler extends TextWebSocketHandler {

    private final ConcurrentHashMap<String, WebSocketSession> sessions = new ConcurrentHashMap<>();
    @Autowired
    ITemplateService templateService;
    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        sessions.put(session.getId(), session);
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        try {
            String messageText = message.getPayload();
            StringBuffer sb = new StringBuffer();
            // These two fixed ids pick both the templates loaded and the cel directory, e.g.
            // classDir "/app/classes" gives "/app/classes/cel/1/2".
            String userId = "2";
            String companyId = "1";
            // The startup listener stores "classpath" as the resolved engine path; if it is
            // absent, toString throws and the client gets the busy reply.
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
            String celPath = classDir + File.separator + "cel" + File.separator + companyId + File.separator + userId;
            JSONArray jsonArray = new JSONArray();
            List<Template> allTemplates = templateService.listTemplateByDesignUserId(Integer.parseInt(userId));
            Map<String, Template> templateMap = new HashMap<String, Template>();
            // Templates are keyed by name, so a later template with the same name replaces an
            // earlier one.
            for (int i = 0; i < allTemplates.size(); i++) {
                Template template = allTemplates.get(i);
                templateMap.put(template.getName(), template);
            }
            String ruleDir = classDir + File.separator +"rule";
            File rule = new File(ruleDir);
            if(!rule.exists()){
                // mkdir creates only the last level, so classDir must already exist.
                rule.mkdir();
            }
            RuleGenerator.generateRuleFile(celPath, templateMap, ruleDir);
            //产生rule规则文件
            String ruleText = RuleGenerator.generateRules(celPath,templateMap);
            // A random UUID name gives each message its own rule file, so concurrent messages
            // never overwrite each other's rules.
            String ruleFile = ruleDir + File.separator +UUID.randomUUID().toString()+".rule";
            FileUtils.writeStringToFile(new File(ruleFile),ruleText);
            //调用python流程
            String pythonFile = classDir +File.separator+"pyCode"+File.separator+"templateRuleByFile.py";
            String installedRuleDir = "C:"+File.separator+"SolroNor8.1"+File.separator+"webapps"+
                    File.separator+"EFRS"+File.separator+"WEB-INF"+File.separator+"classes"+File.separator + "rule";
            System.out.println(URLEncoder.encode(installedRuleDir, "UTF-8"));
            // The message and path are URL-encoded so spaces and non-ASCII text survive as single
            // arguments; the script must decode them.
            ProcessBuilder pb = new ProcessBuilder("python", pythonFile,URLEncoder.encode(messageText,"UTF-8"),URLEncoder.encode(ruleFile,"UTF-8"));
            // Merging stderr into stdout lets one loop drain both streams, so the child cannot
            // stall on a full error pipe.
            pb.redirectErrorStream(true);

            long start = System.currentTimeMillis();
            System.out.println("开始调用python文件");
            Process process = pb.start();
            // The script's output is read as GBK; readLine drops line breaks, so multi-line output
            // arrives joined without separators.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "GBK"));
            String line;
            // This blocks the WebSocket thread until the script closes its output.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            long end = System.currentTimeMillis();
            // Integer division reports whole seconds, e.g. 2500 ms prints 2.
            System.out.println("共耗时:" + (end - start) / 1000);
            reply(session, sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            reply(session, "服务器繁忙，请稍后再试");

        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        sessions.remove(session.getId());
    }

    private ExecutorService executor = Executors.newFixedThreadPool(8);

    public void reply(WebSocketSession session, String message) {
        executor.execute(() -> {
            synchronized (session) {
                try {
                    if (session.isOpen()) {
                        session.sendMessage(new TextMessage(message));
                    }
                } catch (IOException e) {
                    // The exception is thrown on a pool thread, so the caller of reply never sees
                    // it.
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
