package com.torsazo.speech;

/**
 * Control parameters for the QA service, sent as "qa_control_param" in a recognition's start
 * request.
 */
public class QaControlParam {
}
