package com.ca.apm.agent.extension.scg.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wily.introscope.agent.trace.InvocationData;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import java.util.concurrent.ConcurrentHashMap;

class UtilsTest {

  private static InvocationData respond(HttpStatus status) {
    MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/"));
    exchange.getResponse().setStatusCode(status);
    InvocationData data = new InvocationData(null, new Object[] {exchange}, new ConcurrentHashMap<>());
    Utils.handleFaultScenario(data);
    return data;
  }

  @Test
  void errorResponseMarksTheInvocation() {
    Utils.getLogger();
    assertEquals("HTTP Error Response - status code404", respond(HttpStatus.NOT_FOUND).getThrownException().getMessage());
    assertNull(respond(HttpStatus.OK).getThrownException());
  }
}
