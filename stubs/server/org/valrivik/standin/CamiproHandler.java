/*
 * Part of the stand-in server: the camipro plugin (campus card). Each user has an account whose
 * balance recharges and transfers change, and cards that block and unblock. Every call needs a
 * signed-in user; changing settings needs a push token.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.valrivik.plugin.camipro.thrift.CamiproAccountReply;
import org.valrivik.plugin.camipro.thrift.CamiproAccountRequest;
import org.valrivik.plugin.camipro.thrift.CamiproBlockReply;
import org.valrivik.plugin.camipro.thrift.CamiproBlockRequest;
import org.valrivik.plugin.camipro.thrift.CamiproCard;
import org.valrivik.plugin.camipro.thrift.CamiproCardReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeRequest;
import org.valrivik.plugin.camipro.thrift.CamiproSettingsRequest;
import org.valrivik.plugin.camipro.thrift.CamiproSettingsResponse;
import org.valrivik.plugin.camipro.thrift.CamiproStatus;
import org.valrivik.plugin.camipro.thrift.CamiproTransferReply;
import org.valrivik.plugin.camipro.thrift.CamiproTransferRequest;

public class CamiproHandler implements StandInServer.Handler {

    private static final double START_BALANCE = 50.0;

    private final Map<String, Double> balances = new ConcurrentHashMap<>();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private final Set<String> notified = ConcurrentHashMap.newKeySet();

    private double change(String user, double amount) {
        return balances.merge(user, START_BALANCE + amount, (old, ignored) -> old + amount);
    }

    @Override
    public StandInServer.Reply call(String method, Protocol args, StandInServer.Exchange exchange) throws IOException {
        String user = exchange.user();
        CamiproStatus status = user == null ? CamiproStatus.AUTHENTICATION_ERROR : CamiproStatus.OK;
        switch (method) {
            case "getCamiproAccount":
                StandInServer.readRequest(args, CamiproAccountRequest.ADAPTER);
                return new StandInServer.Reply(CamiproAccountReply.ADAPTER, new CamiproAccountReply.Builder().status(status)
                        .balance(user == null ? null : balances.getOrDefault(user, START_BALANCE)).build());
            case "getCamiproCards": {
                StandInServer.readArgs(args, Collections.emptyMap());
                List<CamiproCard> cards = new ArrayList<>();
                if (user != null) {
                    cards.add(new CamiproCard.Builder().id(user + "-card").blocked(blocked.contains(user + "-card")).build());
                }
                return new StandInServer.Reply(CamiproCardReply.ADAPTER, new CamiproCardReply.Builder().status(status).cards(cards).build());
            }
            case "blockCamiproCard":
            case "unblockCamiproCard": {
                String card = StandInServer.readRequest(args, CamiproBlockRequest.ADAPTER).cardId;
                if (user != null && method.equals("blockCamiproCard")) {
                    blocked.add(card);
                } else if (user != null) {
                    blocked.remove(card);
                }
                return new StandInServer.Reply(CamiproBlockReply.ADAPTER, new CamiproBlockReply.Builder().status(status).build());
            }
            case "rechargeCamiproAccount": {
                double amount = StandInServer.readRequest(args, CamiproRechargeRequest.ADAPTER).amount;
                return new StandInServer.Reply(CamiproRechargeReply.ADAPTER, new CamiproRechargeReply.Builder().status(status)
                        .balance(user == null ? null : change(user, amount)).build());
            }
            case "getCamiproSettings":
                StandInServer.readArgs(args, Collections.emptyMap());
                return new StandInServer.Reply(CamiproSettingsResponse.ADAPTER, new CamiproSettingsResponse.Builder().status(status)
                        .lowBalanceNotification(user != null && notified.contains(user)).build());
            case "setCamiproSettings": {
                boolean notify = StandInServer.readRequest(args, CamiproSettingsRequest.ADAPTER).lowBalanceNotification;
                if (user != null && exchange.headers.get("x-pc-pushnotif-token") == null) {
                    status = CamiproStatus.NO_PUSH_TOKEN;
                } else if (user != null && notify) {
                    notified.add(user);
                } else if (user != null) {
                    notified.remove(user);
                }
                return new StandInServer.Reply(CamiproSettingsResponse.ADAPTER, new CamiproSettingsResponse.Builder().status(status)
                        .lowBalanceNotification(user != null && notified.contains(user)).build());
            }
            case "transferCamiproCredits": {
                CamiproTransferRequest request = StandInServer.readRequest(args, CamiproTransferRequest.ADAPTER);
                Double balance = null;
                if (user != null && request.amount > balances.getOrDefault(user, START_BALANCE)) {
                    // The card network refuses a transfer above the balance, and nothing moves
                    status = CamiproStatus.NETWORK_ERROR;
                } else if (user != null) {
                    change(request.recipient, request.amount);
                    balance = change(user, -request.amount);
                }
                return new StandInServer.Reply(CamiproTransferReply.ADAPTER, new CamiproTransferReply.Builder().status(status).balance(balance).build());
            }
            default:
                return null;
        }
    }
}
