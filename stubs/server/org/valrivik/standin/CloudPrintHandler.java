/*
 * Part of the stand-in server: the cloud print plugin. It keeps uploads, answers the print
 * options from seed data, counts a PDF's pages with PDFBox (an encrypted PDF needs its password)
 * for the preview's range and pages per sheet, draws a plain rectangle for each page's thumbnail,
 * records print jobs and keeps a balance per user.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.protocol.Protocol;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintAvailableConfigRequest;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintAvailableConfigResponse;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintPrinter;
import org.valrivik.plugin.cloudprint.thrift.CloudPrintStatusCode;
import org.valrivik.plugin.cloudprint.thrift.PrintAccountBalanceResponse;
import org.valrivik.plugin.cloudprint.thrift.PrintAccountTransferRequest;
import org.valrivik.plugin.cloudprint.thrift.PrintAccountTransferResponse;
import org.valrivik.plugin.cloudprint.thrift.PrintDocumentRequest;
import org.valrivik.plugin.cloudprint.thrift.PrintDocumentResponse;
import org.valrivik.plugin.cloudprint.thrift.PrintPreviewDocumentResponse;

public class CloudPrintHandler implements StandInServer.Handler {

    public static final int MAX_FILE_SIZE = 512 * 1024;

    /** Seed: the options offered, and their defaults. */
    private static final List<String> AVAILABLE = Arrays.asList(
            "CloudPrintMultipleCopies.numberOfCopies", "PageRangeConfig.ALL_PAGES", "PageRangeConfig.PAGE_RANGE",
            "CloudPrintPageRange.pageFrom", "CloudPrintPageRange.pageTo",
            "CloudPrintOrientation.PORTRAIT", "CloudPrintOrientation.LANDSCAPE",
            "CloudPrintDoubleSidedConfig.null", "CloudPrintDoubleSidedConfig.LONG_EDGE", "CloudPrintDoubleSidedConfig.SHORT_EDGE",
            "CloudPrintNbPagesPerSheet.null", "CloudPrintNbPagesPerSheet.TWO", "CloudPrintNbPagesPerSheet.FOUR",
            "LayoutDirection.LEFT_TO_RIGHT", "LayoutDirection.RIGHT_TO_LEFT", "DirectionOrder.ROW", "DirectionOrder.COLUMN",
            "CloudPrintColorConfig.COLOR", "CloudPrintColorConfig.BLACK_WHITE",
            "CloudPrintStaplingConfig.null", "CloudPrintStaplingConfig.TOP_LEFT");
    private static final String[][] DEFAULTS = {
            {"CloudPrintMultipleCopies.numberOfCopies", "1"}, {"PageRangeConfig", "ALL_PAGES"},
            {"CloudPrintPageRange.pageFrom", "1"}, {"CloudPrintPageRange.pageTo", "1"},
            {"CloudPrintOrientation", "PORTRAIT"}, {"CloudPrintDoubleSidedConfig", "LONG_EDGE"},
            {"CloudPrintNbPagesPerSheet", "null"}, {"LayoutDirection", "LEFT_TO_RIGHT"}, {"DirectionOrder", "ROW"},
            {"CloudPrintColorConfig", "BLACK_WHITE"}, {"CloudPrintStaplingConfig", "null"}, {"CloudPrintPrinter", "p1"}};
    private static final List<CloudPrintPrinter> PRINTERS = Arrays.asList(
            new CloudPrintPrinter.Builder().id("p1").name("Library printer").build(),
            new CloudPrintPrinter.Builder().id("p2").name("Lab printer").build());

    /** An encrypted PDF opens with this password. */
    public static final String PDF_PASSWORD = "open sesame";

    private final AtomicLong nextId = new AtomicLong(1000);
    private final Map<Long, byte[]> documents = new ConcurrentHashMap<>();
    private final Map<String, Double> balances = new ConcurrentHashMap<>();
    /** The options offered: the seed's, less those that a test takes away. */
    public final Set<String> availableConfigs = new HashSet<>(AVAILABLE);
    /** The print jobs, for the tests to look at. */
    public final List<PrintDocumentRequest> jobs = new CopyOnWriteArrayList<>();

    @Override
    public StandInServer.Reply call(String method, Protocol args, StandInServer.Exchange exchange) throws IOException {
        switch (method) {
            case "getAvailableConfig":
                StandInServer.readRequest(args, CloudPrintAvailableConfigRequest.ADAPTER);
                Map<String, String> defaults = new HashMap<>();
                for (String[] d : DEFAULTS) {
                    defaults.put(d[0], d[1]);
                }
                return new StandInServer.Reply(CloudPrintAvailableConfigResponse.ADAPTER, new CloudPrintAvailableConfigResponse.Builder()
                        .defaultConfigs(defaults).availableConfigs(new HashSet<>(availableConfigs)).printers(PRINTERS)
                        .printPreviewEnabled(true)
                        .allowedMimeTypes(new HashSet<>(Arrays.asList("application/pdf", "image/png", "text/plain"))).build());
            case "printDocument": {
                PrintDocumentRequest request = StandInServer.readRequest(args, PrintDocumentRequest.ADAPTER);
                CloudPrintStatusCode status = check(request);
                if (status == CloudPrintStatusCode.OK) {
                    jobs.add(request);
                }
                return new StandInServer.Reply(PrintDocumentResponse.ADAPTER, new PrintDocumentResponse.Builder().statusCode(status).build());
            }
            case "printPreview": {
                PrintDocumentRequest request = StandInServer.readRequest(args, PrintDocumentRequest.ADAPTER);
                CloudPrintStatusCode status = check(request);
                return new StandInServer.Reply(PrintPreviewDocumentResponse.ADAPTER, new PrintPreviewDocumentResponse.Builder()
                        .statusCode(status).numberOfPages(status == CloudPrintStatusCode.OK ? pages(request) : null).build());
            }
            case "getAccountBalance": {
                StandInServer.readArgs(args, java.util.Collections.emptyMap());
                String user = exchange.user();
                return new StandInServer.Reply(PrintAccountBalanceResponse.ADAPTER, user == null
                        ? new PrintAccountBalanceResponse.Builder().statusCode(CloudPrintStatusCode.AUTHENTICATION_ERROR).build()
                        : new PrintAccountBalanceResponse.Builder().statusCode(CloudPrintStatusCode.OK)
                        .balance(balances.getOrDefault(user, 20.0)).build());
            }
            case "rechargeAccount": {
                PrintAccountTransferRequest request = StandInServer.readRequest(args, PrintAccountTransferRequest.ADAPTER);
                String user = exchange.user();
                if (user == null) {
                    return new StandInServer.Reply(PrintAccountTransferResponse.ADAPTER,
                            new PrintAccountTransferResponse.Builder().statusCode(CloudPrintStatusCode.AUTHENTICATION_ERROR).build());
                }
                if (request.amount <= 0) {
                    return new StandInServer.Reply(PrintAccountTransferResponse.ADAPTER,
                            new PrintAccountTransferResponse.Builder().statusCode(CloudPrintStatusCode.PRINT_ERROR).build());
                }
                double balance = balances.merge(user, 20.0 + request.amount, (old, ignored) -> old + request.amount);
                return new StandInServer.Reply(PrintAccountTransferResponse.ADAPTER,
                        new PrintAccountTransferResponse.Builder().statusCode(CloudPrintStatusCode.OK).balance(balance).build());
            }
            default:
                return null;
        }
    }

    private CloudPrintStatusCode check(PrintDocumentRequest request) {
        byte[] file = documents.get(request.documentId);
        if (file == null) {
            return CloudPrintStatusCode.PRINT_ERROR;
        }
        if (file.length > MAX_FILE_SIZE) {
            return CloudPrintStatusCode.FILE_TOO_BIG;
        }
        if (!isPdf(file)) {
            return CloudPrintStatusCode.OK;
        }
        try (PDDocument pdf = PDDocument.load(file, request.decryptionPassword == null ? "" : request.decryptionPassword)) {
            return CloudPrintStatusCode.OK;
        } catch (InvalidPasswordException e) {
            return CloudPrintStatusCode.DECRYPTION_PASSWORD_REQUIRED;
        } catch (IOException e) {
            return CloudPrintStatusCode.UNSUPPORTED_FILE_FORMAT;
        }
    }

    /** The preview's pages: the document's pages in the range asked for, so many to a sheet. */
    private int pages(PrintDocumentRequest request) {
        int pages = 1;
        byte[] file = documents.get(request.documentId);
        if (isPdf(file)) {
            try (PDDocument pdf = PDDocument.load(file, request.decryptionPassword == null ? "" : request.decryptionPassword)) {
                pages = pdf.getNumberOfPages();
            } catch (IOException e) {
                return 0;
            }
        }
        if (request.pageSelection != null) {
            pages = Math.max(0, Math.min(pages, request.pageSelection.pageTo) - request.pageSelection.pageFrom + 1);
        }
        int perSheet = request.multiPageConfig == null ? 1 : request.multiPageConfig.nbPagesPerSheet.value;
        return (pages + perSheet - 1) / perSheet;
    }

    private static boolean isPdf(byte[] file) {
        return file.length > 4 && new String(file, 0, 5, java.nio.charset.StandardCharsets.US_ASCII).equals("%PDF-");
    }

    /** Keeps a document to print, e.g. a Moodle file, and gives its id. */
    long store(byte[] document) {
        long id = nextId.incrementAndGet();
        documents.put(id, document);
        return id;
    }

    @Override
    public byte[] raw(String action, StandInServer.Exchange exchange) throws IOException {
        if ("upload_file".equals(action)) {
            return Long.toString(store(exchange.body)).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        } else if ("get_thumbnail".equals(action)) {
            // A document never uploaded has no pages: HTTP 404
            if (!documents.containsKey(Long.parseLong(exchange.query.getOrDefault("document_id", "0")))) {
                return null;
            }
            int page = Integer.parseInt(exchange.query.getOrDefault("page", "1"));
            return Images.rectangle(210, 297, Color.getHSBColor(page / 10f, 0.3f, 0.95f));
        }
        return null;
    }
}
