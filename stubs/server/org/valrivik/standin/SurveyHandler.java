/*
 * Part of the stand-in server: the survey plugin. Forms come from the seed below; a submission is
 * checked for its required answers and, when accepted, kept per device and shown when the form
 * opens again. Uploaded pictures are kept and served back.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.valrivik.plugin.survey.thrift.SurveyAnswer;
import org.valrivik.plugin.survey.thrift.SurveyButton;
import org.valrivik.plugin.survey.thrift.SurveyButtonType;
import org.valrivik.plugin.survey.thrift.SurveyForm;
import org.valrivik.plugin.survey.thrift.SurveyFormRequest;
import org.valrivik.plugin.survey.thrift.SurveyFormResponse;
import org.valrivik.plugin.survey.thrift.SurveyQuestion;
import org.valrivik.plugin.survey.thrift.SurveyQuestionOption;
import org.valrivik.plugin.survey.thrift.SurveyQuestionType;
import org.valrivik.plugin.survey.thrift.SurveyStatus;
import org.valrivik.plugin.survey.thrift.SurveySubmissionRequest;
import org.valrivik.plugin.survey.thrift.SurveySubmissionResponse;
import org.valrivik.plugin.survey.thrift.SurveyTextInputType;

public class SurveyHandler implements StandInServer.Handler {

    /** Answers kept per device and form. */
    private final Map<String, Map<String, SurveyAnswer>> answers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    private static SurveyQuestion question(String id, String title, SurveyQuestionType type, SurveyQuestionOption... options) {
        return new SurveyQuestion.Builder().id(id).title(title).type(type)
                .options(options.length == 0 ? null : Arrays.asList(options)).build();
    }

    private static SurveyQuestionOption option(String id, String value) {
        return new SurveyQuestionOption.Builder().id(id).value(value).build();
    }

    /** Seed: "campus" has a question of every type; "poll" submits as soon as an option is checked. */
    private static SurveyForm seed(String formId) {
        if ("campus".equals(formId)) {
            return new SurveyForm.Builder().id("campus").title("Campus life").description("Tell us about your week.")
                    .questions(Arrays.asList(
                            new SurveyQuestion.Builder().id("name").title("Your name").type(SurveyQuestionType.TEXT)
                                    .placeholder("Name").inputType(SurveyTextInputType.CAPITALIZE_WORDS).build(),
                            new SurveyQuestion.Builder().id("comment").title("Comments").type(SurveyQuestionType.PARAGRAPH)
                                    .placeholder("Your comments").build(),
                            new SurveyQuestion.Builder().id("lunch").title("Where do you eat?").type(SurveyQuestionType.RADIO)
                                    .options(Arrays.asList(option("caf", "Cafeteria"), option("home", "At home"))).allowOther(true).build(),
                            question("sports", "Which sports?", SurveyQuestionType.CHECKBOXES, option("run", "Running"), option("swim", "Swimming")),
                            question("year", "Year of study", SurveyQuestionType.DROPDOWN, option("y1", "First"), option("y2", "Second")),
                            question("langs", "Languages", SurveyQuestionType.MULTI_SELECTION, option("fr", "French"), option("de", "German")),
                            question("photo", "A photo of your desk", SurveyQuestionType.IMAGE, option("MAX_NB_OF_ELEMENTS", "2")),
                            new SurveyQuestion.Builder().id("contact").title("Contact").type(SurveyQuestionType.GROUP)
                                    .subquestions(Arrays.asList(question("phone", "Phone", SurveyQuestionType.TEXT),
                                            question("reach", "Reach me by", SurveyQuestionType.RADIO, option("mail", "Mail"), option("call", "Call"))))
                                    .build(),
                            question("day", "Best day", SurveyQuestionType.DATE),
                            question("hour", "Best hour", SurveyQuestionType.TIME),
                            question("meet", "Meeting", SurveyQuestionType.DATE_TIME),
                            question("where", "Where are you?", SurveyQuestionType.LOCATION)))
                    .buttons(Collections.singletonList(new SurveyButton.Builder().id("send").value("Send")
                            .type(SurveyButtonType.DEFAULT).confirmation("Send your answers?").build()))
                    .build();
        } else if ("poll".equals(formId)) {
            return new SurveyForm.Builder().id("poll").title("Quick poll").ignoreUnsavedChanges(true)
                    .questions(Arrays.asList(question("coffee", "Coffee or tea?", SurveyQuestionType.RADIO,
                            new SurveyQuestionOption.Builder().id("coffee").value("Coffee").onCheckedSubmit(true).build(),
                            new SurveyQuestionOption.Builder().id("tea").value("Tea").onCheckedSubmit(true).build()),
                            question("cup", "Cup size", SurveyQuestionType.DROPDOWN,
                                    new SurveyQuestionOption.Builder().id("small").value("Small").onCheckedSubmit(true).build())))
                    .buttons(Collections.emptyList()).build();
        }
        throw new IllegalArgumentException("No form " + formId);
    }

    private SurveyForm form(String formId, StandInServer.Exchange exchange, Map<String, String> errors) {
        return new SurveyForm.Builder(seed(formId)).errors(errors)
                .answers(answers.get(exchange.headers.get("x-pc-device-id") + "/" + formId)).build();
    }

    @Override
    public StandInServer.Reply call(String method, Protocol args, StandInServer.Exchange exchange) throws IOException {
        switch (method) {
            case "getForm": {
                SurveyFormRequest request = StandInServer.readRequest(args, SurveyFormRequest.ADAPTER);
                return new StandInServer.Reply(SurveyFormResponse.ADAPTER, new SurveyFormResponse.Builder()
                        .status(SurveyStatus.OK).form(form(request.formId, exchange, null)).build());
            }
            case "submitForm": {
                SurveySubmissionRequest request = StandInServer.readRequest(args, SurveySubmissionRequest.ADAPTER);
                SurveyAnswer name = request.answers.get("name");
                if ("campus".equals(request.formId) && (name == null || name.answers.isEmpty() || name.answers.get(0).trim().isEmpty())) {
                    Map<String, String> errors = new HashMap<>();
                    errors.put("name", "Please give your name.");
                    return new StandInServer.Reply(SurveySubmissionResponse.ADAPTER, new SurveySubmissionResponse.Builder()
                            .status(SurveyStatus.SUBMISSION_REJECTED).form(form(request.formId, exchange, errors))
                            .alert("Some answers are missing.").build());
                }
                Map<String, SurveyAnswer> kept = new HashMap<>();
                request.answers.forEach((question, answer) -> kept.put(question, kept(answer)));
                answers.put(exchange.headers.get("x-pc-device-id") + "/" + request.formId, kept);
                SurveySubmissionResponse.Builder reply = new SurveySubmissionResponse.Builder().status(SurveyStatus.OK);
                if ("poll".equals(request.formId)) {
                    reply.url("https://www.valrivik.example/poll-results");
                } else {
                    reply.form(form(request.formId, exchange, null)).alert("Thank you!");
                }
                return new StandInServer.Reply(SurveySubmissionResponse.ADAPTER, reply.build());
            }
            default:
                return null;
        }
    }

    /**
     * The answer as it is kept: a picture uploaded for it (the app's link to get_temporary_image)
     * is kept under its uuid, which get_question_image serves.
     */
    private static SurveyAnswer kept(SurveyAnswer answer) {
        return new SurveyAnswer.Builder(answer).answers(answer.answers.stream()
                .map(a -> a.contains("action=get_temporary_image") ? a.replaceAll(".*[?&]uuid=([^&]*).*", "$1") : a)
                .collect(Collectors.toList())).build();
    }

    @Override
    public byte[] raw(String action, StandInServer.Exchange exchange) throws IOException {
        if ("upload_temporary_image".equals(action)) {
            String uuid = UUID.randomUUID().toString();
            pictures.put(uuid, exchange.body);
            return uuid.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        } else if ("get_temporary_image".equals(action)) {
            return pictures.get(exchange.query.get("uuid"));
        } else if ("get_question_image".equals(action)) {
            return pictures.get(exchange.query.getOrDefault("answer", ""));
        }
        return null;
    }
}
