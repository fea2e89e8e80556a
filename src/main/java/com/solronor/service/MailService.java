/*
 * Sends an HTML email for a company through a JavaMailSenderImpl built for each call from the
 * first MailConfig row stored for that company. Each PDF attachment is rendered to images by
 * Pdf2Image; those images are embedded inline in the body by content id, and the PDF itself is
 * attached as a file. A missing configuration throws IllegalArgumentException, while any later
 * failure is caught, logged and reported through the returned status string.
 */
package com.solronor.service;

import com.solronor.entity.MailConfig;
import com.solronor.mapper.MailConfigMapper;
import com.solronor.util.Pdf2Image;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

@Component("mailService")
public class MailService{

	private static final Logger logger = LoggerFactory.getLogger(MailService.class);
	
	@Autowired
	private MailConfigMapper mailConfigDao;
	
	/**
	 * attachments[i][0] is the display name and attachments[i][1] the file path, used both for
	 * rendering images and as the attachment source; dest lists the recipients. Returns the
	 * success text only after send completes.
	 */
	public  String sendMail(String title,String attachments[][], String dest[], int companyId){
		String msg="邮件推送失败";
		if(logger.isInfoEnabled()){
			logger.info("开始推送邮件...");
		}
		// Only the first configuration row is used, and an empty result gives null.
		MailConfig mc = mailConfigDao.queryAllByCompanyId(companyId).stream().findFirst().orElse(null);
		if(null == mc){
			logger.error("邮件服务相关信息配置缺失");
			msg="邮件服务相关信息配置缺失";
			// Thrown before the try block, so it is not caught below and reaches the caller
			// instead of the failure message being returned.
			throw new IllegalArgumentException("邮件服务相关信息配置缺失");
		} 
		try{
			JavaMailSenderImpl mailSender =  new JavaMailSenderImpl();
			mailSender.setHost(mc.getGateway());
			mailSender.setPort(mc.getPort());
			mailSender.setUsername(mc.getAccount());
			mailSender.setPassword(mc.getPassword());
			mailSender.setDefaultEncoding("UTF-8");
			Properties properties = new Properties();
			// When isssl equals 1, SMTP runs over an SSL socket on the configured port with no
			// fallback to a plain socket; any other value leaves these properties unset.
			if(mc.getIsssl() == 1){
				properties.setProperty("mail.smtp.ssl.enable", "true");
				properties.setProperty("mail.smtp.socketFactory.port", Integer.toString(mc.getPort()));
				properties.setProperty("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory"); 
				properties.setProperty("mail.smtp.socketFactory.fallback", "false");
			}
			// mail.smtp.timeout is in milliseconds, so a socket read waits at most 2.5 seconds.
			properties.setProperty("mail.smtp.timeout", "2500");
			properties.setProperty("mail.smtp.auth", "true");
			properties.setProperty("mail.smtp.port", Integer.toString(mc.getPort()));
			// Keeps long encoded parameters, such as non-ASCII attachment names, in one piece
			// rather than split across several parameters.
			properties.setProperty("mail.mime.splitlongparameters", "false");
			mailSender.setJavaMailProperties(properties);
			MimeMessage message = mailSender.createMimeMessage();
			//设置utf-8编码，否则邮件会有乱码，第二个参数是否有附件
			MimeMessageHelper helper = new MimeMessageHelper(message, true,"utf-8");
			 //发送方
            helper.setFrom(new InternetAddress(mc.getAccount(), mc.getMemo(),"UTF-8"));
            // 收件人
            helper.setTo(dest);
            //邮件主题
            helper.setSubject("【"+title+"】");
          //邮件内容：每个PDF附件转成图片，按顺序内嵌到正文中
            String html = "<html><body><br/></body></html>";
            // Images are kept per attachment index so the second loop adds inline parts under the
            // same content ids the HTML refers to.
            Map<Integer, List> imagesByAttachment = new HashMap<>();
            for(int i=0;i<attachments.length;i++){
            	List<String> imgs = Pdf2Image.pdf2Image(attachments[i][1], "", 100);
            	imagesByAttachment.put(i, imgs);
            	for(int j=0;j<imgs.size();j++){
            		// Content ids join both indexes, e.g. attachment 0 page 1 gives img01.
            		String imgTag = "<img src='cid:img"+i+j+"' style='margin-top:5px;margin-left:5px'><br/>";
            		// The body holds exactly one br tag, and each tag added ends with one, so
            		// every replace appends the next image in order: after two images it reads
            		// img00, img01, br.
            		html = html.replace("<br/>", imgTag);
            	}
            }
            // The second argument marks the text as HTML, so the img tags render.
            helper.setText(html, true);
            
            // 添加附件
            for(int i=0;i<attachments.length;i++){
            	List<String> images = imagesByAttachment.get(i);
            	// Inline parts are added before the attachment itself, one per rendered image of
            	// this PDF.
            	for(int j=0;j<images.size();j++){
            		//添加图片
            		helper.addInline("img"+i+j, new File(images.get(j)));
            	}
            	// encodeWord with B encoding turns a non-ASCII file name into a base64
            	// encoded-word so mail clients can display it.
            	helper.addAttachment(MimeUtility.encodeWord(attachments[i][0], "UTF-8","B"), new FileSystemResource(attachments[i][1]));
            }
            
            // Connecting, authenticating and delivering all happen here, and any failure jumps to
            // the catch block.
            mailSender.send(message);
            msg="邮件发送成功";
            if(logger.isInfoEnabled()){
    			logger.info("邮件发送成功");
    		}
            
	}catch(Exception e){
		logger.error("邮件推送失败：{}",e.getMessage());
		// Returns the initial failure text; the finally block still logs the closing line before
		// the method returns.
		return msg;
	}finally{
		if(logger.isInfoEnabled()){
			logger.info("推送邮件结束...");
		}
	}
	// Reached only when sending succeeded, so msg holds the success text.
	return msg;
}
	
}
