// The wallet's provider for TRON pages (InjectScriptProvider injects it, then the setup call):
// window.tronWeb with the account; trx.sign hands a transaction (or a hex message) to the app
// through midasNative as {name: contract type or "signPersonalMessage", type, id, data}, and the
// app answers through sendResponse / sendError.
(function () {
    function MidasProvider() {
        this.callbacks = {};
        this.nextId = 1;
        var self = this;
        this.trx = {
            sign: function (transaction) { return self.sign(transaction); },
            signMessage: function (hex) { return self.sign(hex); }
        };
    }
    MidasProvider.prototype.setup = function (config) {
        this.defaultAddress = { base58: config.address };
        this.fullHost = config.rpcUrl;
        this.ready = true;
        this.onMethodCall = config.onMethodCall;
        window.tronWeb = this;
    };
    MidasProvider.prototype.sign = function (transaction) {
        var self = this, id = this.nextId++;
        var message = typeof transaction === "string"
            ? { name: "signPersonalMessage", data: { transaction: transaction } }
            : { name: transaction.raw_data.contract[0].type,
                data: { transaction: transaction, input: transaction.raw_data.contract[0].parameter.value, visible: !!transaction.visible } };
        return new Promise(function (resolve, reject) {
            self.callbacks[id] = { resolve: resolve, reject: reject, parse: typeof transaction !== "string" };
            self.onMethodCall({ name: message.name, type: "", id: id, data: JSON.stringify(message.data) });
        });
    };
    MidasProvider.prototype.sendResponse = function (id, data) {
        var callback = this.callbacks[id];
        delete this.callbacks[id];
        if (callback) callback.resolve(callback.parse ? JSON.parse(data) : data);
    };
    MidasProvider.prototype.sendError = function (id, error) {
        var callback = this.callbacks[id];
        delete this.callbacks[id];
        if (callback) callback.reject(new Error(error));
    };
    window.MidasProvider = MidasProvider;
})();
