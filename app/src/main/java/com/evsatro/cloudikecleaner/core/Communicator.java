/*
 * Lets components find each other and exchange Message objects, each acting as a named node that
 * owns two Messengers. The inbound Messenger carries data handed to the Listener, and the control
 * Messenger carries node-added and node-removed commands. start registers a receiver and
 * broadcasts an announcement carrying the local node. A node that hears another node's
 * announcement stores it and answers on that node's control Messenger with COMMAND_NODE_ADDED, so
 * the other side stores it too, and both report onNodeAdded. sendTo delivers only to stored nodes,
 * and stop tells every stored node to drop this one.
 */
package com.evsatro.cloudikecleaner.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class Communicator {
    private static final String ACTION_COMMUNICATOR = "com.evsatro.cloudikecleaner.core.communicator.Communicator.ACTION";
    private static final String EXTRA_COMMAND = "com.evsatro.cloudikecleaner.core.communicator.Communicator.EXTRA_COMMAND";
    private static final String EXTRA_NODE = "com.evsatro.cloudikecleaner.communicator.core.Communicator.EXTRA_NODE";

    // broadcast command announcing a new node
    private static final int COMMAND_ANNOUNCE = 1001;
    // control messages exchanged between nodes
    private static final int COMMAND_NODE_ADDED = 101;
    private static final int COMMAND_NODE_REMOVED = 102;

    /**
     * Known remote nodes keyed by name; a later node with the same name replaces the earlier
     * entry.
     */
    private final HashMap<String, Node> nodes;
    private final Listener listener;
    private final Node localNode;
    /**
     * Chooses between Context broadcasts and LocalBroadcastManager, which reaches only receivers
     * in this process.
     */
    private final boolean useContextBroadcast;
    private boolean started;

    public String getLocalName() {
        return localNode.getName();
    }

    public Communicator(final Listener listener, String localName) {
        this(listener, localName, false);
    }

    /**
     * Both Handlers take the current thread's Looper when they are constructed, so this
     * constructor must run on a thread that has one. Every data message and control command is
     * then handled on that thread.
     */
    public Communicator(final Listener listener, String localName, boolean oldApi) {
        Messenger inbound = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The sender is known from the node that every send attaches to the data Bundle.
                Node remoteNode = readNode(msg);
                listener.onMessage(remoteNode.getName(), msg);
            }
        });

        Messenger control = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleControl(msg);
            }
        });
        localNode = new Node(inbound, control, localName);
        nodes = new HashMap<>();
        this.listener = listener;
        useContextBroadcast = oldApi;
    }

    /**
     * A second call does nothing until stop has run. Emptying the map means peers must announce or
     * answer again to be known.
     */
    public void start(Context context) {
        if (!started) {
            started = true;
            nodes.clear();
            registerReceiver(context, receiver,
                    new IntentFilter(ACTION_COMMUNICATOR));
            announce(context);
        }
    }

    private void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (useContextBroadcast) {
            // Only this app's own broadcasts may announce a node.
            if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(receiver, filter);
        } else {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
    }

    /**
     * The receiver is removed first, so no new announcement arrives during teardown. The finally
     * block resets state even when a send fails, while the RemoteException still reaches the
     * caller.
     */
    public void stop(Context context) throws RemoteException {
        if (!started) {
            return;
        }
        unregisterReceiver(context, receiver);
        try {
            broadcast(createMessage(COMMAND_NODE_REMOVED));
        } finally {
            nodes.clear();
            started = false;
        }
    }

    private void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (useContextBroadcast) {
            context.unregisterReceiver(receiver);
        } else {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(ACTION_COMMUNICATOR)) {
                int command = intent.getIntExtra(EXTRA_COMMAND, -1);
                if (command == -1) {
                    return;
                }
                switch (command) {
                    case COMMAND_ANNOUNCE: {
                        Node node = intent.getParcelableExtra(EXTRA_NODE);
                        // This instance receives its own announcement, and this check skips it, as
                        // it does an announcement without a node.
                        if (node == null || node.getName().equals(getLocalName())) {
                            return;
                        }
                        addNode(node);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Unknown names, null included, are ignored without error, so a message to a node that has
     * left or was never seen is dropped.
     */
    public void sendTo(String nodeName, Message message) throws RemoteException {
        Node node = nodes.get(nodeName);
        if (node != null) {
            dispatch(node, message);
        }
    }

    private void dispatch(Node node, Message message) throws RemoteException {
        sendData(node, message);
    }

    /**
     * Every outgoing message carries the local node, which the receiving handler reads to name the
     * sender.
     */
    private void sendData(Node node, Message message) throws RemoteException {
        attachNode(message);
        node.getInbound().send(message);
    }

    private void sendControl(Node node, Message message) throws RemoteException {
        attachNode(message);
        node.getControl().send(message);
    }

    /**
     * Each node gets its own copy, since a Message already queued for one Messenger cannot be
     * queued again.
     */
    private void broadcast(Message message) throws RemoteException {
        for (Node node: nodes.values()) {
            sendControl(node, Message.obtain(message));
        }
    }

    private Message createMessage(int command) {
        Message message = Message.obtain();
        message.what = command;
        return message;
    }

    /**
     * Only codes below 1000 count as control commands. A node-added command stores the peer
     * without answering, which ends the two-way exchange that addNode starts. Commands naming the
     * local node are ignored. The Handler ignores the return value.
     */
    private boolean handleControl(Message msg) {
        if (msg.what < 1000) {
            if (msg.what == COMMAND_NODE_ADDED) {
                Node node = readNode(msg);
                if (node != null && !node.getName().equals(getLocalName())) {
                    nodes.put(node.getName(), node);
                    listener.onNodeAdded(node.getName());
                }
            } else if (msg.what == COMMAND_NODE_REMOVED) {
                Node node = readNode(msg);
                if (node != null && !node.getName().equals(getLocalName())) {
                    nodes.remove(node.getName());
                    listener.onNodeRemoved(node.getName());
                }
            }
            return (true);
        }
        return (false);
    }

    /**
     * The class loader is set so the Bundle can rebuild Node and its Messengers; the result is
     * null when no node was attached.
     */
    private Node readNode(Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(Communicator.class.getClassLoader());
        return data.getParcelable(EXTRA_NODE);
    }

    private void attachNode(Message message) {
        Bundle data = message.getData();
        if (data == null) {
            data = new Bundle();
        }
        data.putParcelable(EXTRA_NODE, localNode);
        message.setData(data);
    }

    private void announce(Context context) {
        Intent intent = new Intent(ACTION_COMMUNICATOR);
        intent.putExtra(EXTRA_COMMAND, COMMAND_ANNOUNCE);
        intent.putExtra(EXTRA_NODE, localNode);
        sendIntent(context, intent);
    }

    private void sendIntent(Context context, Intent intent) {
        if (useContextBroadcast) {
            context.sendBroadcast(intent);
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Stores the announcing node, then sends it COMMAND_NODE_ADDED with the local node attached so
     * that it stores this node as well. A failed send is only logged, and the listener is still
     * told.
     */
    private void addNode(Node node) {
        nodes.put(node.getName(), node);
        try {
            sendControl(node, createMessage(COMMAND_NODE_ADDED));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        listener.onNodeAdded(node.getName());
    }

    /**
     * Parcelable handle for a node, sent inside broadcasts and Message data. Its Messengers stay
     * usable after crossing a Parcel because each Messenger wraps a binder.
     */
    static class Node implements Parcelable {
        private final Messenger inbound;
        private final Messenger control;
        private final String name;

        Node(Messenger inbound, Messenger control, String name) {
            this.inbound = inbound;
            this.control = control;
            this.name = name;
        }

        public Messenger getInbound() {
            return inbound;
        }

        public Messenger getControl() {
            return control;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor must read the fields in this same order: inbound, control,
            // then name.
            dest.writeParcelable(this.inbound, flags);
            dest.writeParcelable(this.control, flags);
            dest.writeString(this.name);
        }

        protected Node(Parcel in) {
            this.inbound = in.readParcelable(Messenger.class.getClassLoader());
            this.control = in.readParcelable(Messenger.class.getClassLoader());
            this.name = in.readString();
        }

        public static final Creator<Node> CREATOR = new Creator<Node>() {
            @Override
            public Node createFromParcel(Parcel source) {
                return new Node(source);
            }

            @Override
            public Node[] newArray(int size) {
                return new Node[size];
            }
        };
    }

    /**
     * onMessage and the callbacks driven by control commands run on the thread that built the
     * Communicator. Callbacks driven by an announcement run on the main thread, where broadcast
     * receivers run.
     */
    public interface Listener {
        void onNodeAdded(String nodeName);
        void onMessage(String nodeName, Message message);
        void onNodeRemoved(String nodeName);
    }
}
