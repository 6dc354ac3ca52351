/*
 * Holds a protobuf-lite style message of client signals: scalar fields, nested messages for
 * header, device, app, network, extra and settings, and a repeated item list. Which fields are set
 * is tracked as bits in bitField0; for example, name sets 2, header 32 and device 256. The static
 * setters change the instance passed to them, as a builder would. The default instance is
 * registered at class load and is what dynamicMethod uses to supply schema info, new instances,
 * builders and the default.
 */
package ads.metadata;

public final class ClientSignals extends ProtoMessage implements ProtoMessageOrBuilder {
    private static final ClientSignals DEFAULT_INSTANCE;
    private int bitField0;
    private int version;
    private String name = "";
    private int status;
    /**
     * Starts at 1000 instead of zero, so an instance where this field is unset reads 1000.
     */
    private int code = 1000;
    private Header header;
    private Attributes attributes;
    private ProtoList items = ProtoMessage.emptyList();
    private Environment environment;
    private Device device;
    private App app;
    private Network network;
    private Extra extra;
    private Settings settings;

    static {
        ClientSignals clientSignals = new ClientSignals();
        DEFAULT_INSTANCE = clientSignals;
        // Registration runs at class load, before any builder or parser can ask for the default
        // instance.
        ProtoMessage.registerDefaultInstance(ClientSignals.class, clientSignals);
    }

    public static ClientSignalsBuilder newBuilder() {
        return (ClientSignalsBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static void setName(ClientSignals clientSignals, String name) {
        // getClass() works as a null check: a null name throws NullPointerException before any
        // field changes.
        name.getClass();
        clientSignals.bitField0 |= 2;
        clientSignals.name = name;
    }

    public static void addAllItems(ClientSignals clientSignals, Iterable iterable) {
        ProtoList list = clientSignals.items;
        // A list that cannot be modified is replaced with a mutable copy before adding, and
        // capacity grows to double the size; size 0 gives 10 and size 6 gives 12.
        if (!list.isModifiable()) {
            int size = list.size();
            clientSignals.items = list.mutableCopyWithCapacity(size == 0 ? 10 : size + size);
        }
        AbstractProtoMessage.addAll(iterable, clientSignals.items);
    }

    public static void clearItems(ClientSignals clientSignals) {
        // Swaps in the shared empty list instead of clearing in place, so the next addAllItems
        // makes a new mutable copy.
        clientSignals.items = ProtoMessage.emptyList();
    }

    public static void setHeader(ClientSignals clientSignals, Header header) {
        header.getClass();
        clientSignals.header = header;
        clientSignals.bitField0 |= 32;
    }

    public static void setDevice(ClientSignals clientSignals, Device device) {
        device.getClass();
        clientSignals.device = device;
        clientSignals.bitField0 |= 256;
    }

    public static void setApp(ClientSignals clientSignals, App app) {
        app.getClass();
        clientSignals.app = app;
        clientSignals.bitField0 |= 512;
    }

    public static void setNetwork(ClientSignals clientSignals, Network network) {
        network.getClass();
        clientSignals.network = network;
        clientSignals.bitField0 |= 1024;
    }

    public static void setExtra(ClientSignals clientSignals, Extra extra) {
        extra.getClass();
        clientSignals.extra = extra;
        clientSignals.bitField0 |= 2048;
    }

    @Override
    public final Object dynamicMethod(int method, Object argument, Object secondArgument) {
        // Method codes are offset by one: code 1 returns 1, 3 the schema info, 4 a new instance, 5
        // a builder, 6 the default instance; code 2 and any unknown code return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objects = {"", "", "", "", "", CodeVerifier.INSTANCE, "", "", "", "", "", "", "", "", ""};
                return ProtoMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ClientSignals();
            case 4:
                return new ClientSignalsBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    public final Device getDevice() {
        Device device = this.device;
        // An unset message field reads as the type's default instance, so this getter does not
        // return null.
        return device == null ? Device.getDefaultInstance() : device;
    }

    public final Header getHeader() {
        Header header = this.header;
        return header == null ? Header.getDefaultInstance() : header;
    }

    public final String getName() {
        return this.name;
    }

    public static ClientSignals getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
