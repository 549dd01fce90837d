/*
 * Starts the sync service by loading the Spring and Motan client contexts and then starting a
 * Kafka consumer thread built from the "consumerProperties" bean. It then hands the three API
 * beans to BigDataApiService's static init and loads a separate Quartz context. Any exception
 * during these steps is printed, logged with its stack trace, and ends the JVM.
 */
package com.belnemex.syn.core;

import com.belnemex.syn.dao.KafkaConsume;
import com.belnemex.syn.service.BigDataApiService;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import uml.api.bigdata.BigDataApi;
import uml.api.bigdata.BigDataNeApi;
import uml.api.bigdata.CommandApi;

/**
 * 数据同步服务主程序
 */
public class SynServiceMain {
	private static Logger log = LoggerFactory.getLogger(SynServiceMain.class);

	public static void main(String[] args) {
		try {
			
			//初始化spring加载配置文件
			@SuppressWarnings("resource")
			ApplicationContext context = new ClassPathXmlApplicationContext(
					new String[] { "classpath:/spring-context.xml",
							"classpath:/spring-motan-client.xml" });
			
			//初始话并开启kafka监听service
			@SuppressWarnings("unchecked")
			Thread kafkaThread = new KafkaConsume(
					(HashMap<String, String>) context.getBean("consumerProperties"));
			// The consumer loops on its own thread, so main carries on with the remaining startup
			// steps while it polls.
			kafkaThread.start();

			//初始化API对象，并静态化到BigDataApiService对象
			BigDataApi bigDataApi = context.getBean(BigDataApi.class);
			BigDataNeApi bigDataNeApi = context.getBean(BigDataNeApi.class);
			CommandApi commandApi = context.getBean(CommandApi.class);
			// The API beans are stored statically, so other code reaches them through
			// BigDataApiService rather than the Spring context.
			BigDataApiService.init(bigDataApi, bigDataNeApi, commandApi);
			
			//初始化spring加载配置Quart配置
			new ClassPathXmlApplicationContext(
					new String[] { "classpath:/spring-quartz.xml" });
			
			log.info("同步服务应用程序正在启动成功 ... ...");
			System.out.println("服务启动完成--ok!");
			
		} catch (Exception e) {
			System.out.println("---(error)---同步服务程序启动异常!" + e.getMessage() + " \r\n 程序退出！！！");
			log.error("-SynServiceMain--(error)-应用程序启动异常 !" + e.getMessage() + " \r\n 程序退出！！！",e);
			// Exit status 1 marks a failed start.
			System.exit(1);
		}
	}
}
