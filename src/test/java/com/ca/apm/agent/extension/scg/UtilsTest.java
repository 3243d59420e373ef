/*
 * Checks that a response with an error status marks the traced call with an exception, and that a
 * success status leaves it unmarked.
 */
package com.ca.apm.agent.extension.scg;

import static com.ca.apm.agent.extension.scg.Calls.call;
import static com.ca.apm.agent.extension.scg.Calls.exchange;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.server.MockServerWebExchange;

class UtilsTest {

  /**
   * The exchange carries no route; only its response status matters here.
   */
  private static InvocationData respond(HttpStatus status) {
    MockServerWebExchange exchange = exchange(null);
    exchange.getResponse().setStatusCode(status);
    InvocationData data = call(null, exchange);
    Utils.handleFaultScenario(data);
    return data;
  }

  @Test
  void errorResponseMarksTheInvocation() {
    Utils.getLogger();
    // The message joins the label and the code with no space, giving status code404 for a 404.
    assertEquals("HTTP Error Response - status code404", respond(HttpStatus.NOT_FOUND).getThrownException().getMessage());
    assertNull(respond(HttpStatus.OK).getThrownException());
  }
}
