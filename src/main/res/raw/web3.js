// The wallet's provider for EVM pages (Web3DappHandler injects it, then the setup call): accounts
// and chain are answered here; signing goes to the app through midasNative as {name, type, id,
// data}, and the app answers through sendResponse / sendError; other calls go to the node.
(function () {
    function MidasProvider() {
        this.callbacks = {};
        this.nextId = 1;
    }
    MidasProvider.prototype.setup = function (config) {
        this.address = config.address;
        this.selectedAddress = config.address;
        this.chainId = config.chainId;
        this.rpcUrl = config.rpcUrl;
        this.onMethodCall = config.onMethodCall;
    };
    MidasProvider.prototype.callNative = function (name, data) {
        var self = this, id = this.nextId++;
        return new Promise(function (resolve, reject) {
            self.callbacks[id] = { resolve: resolve, reject: reject };
            self.onMethodCall({ name: name, type: "", id: id, data: JSON.stringify(data) });
        });
    };
    MidasProvider.prototype.sendResponse = function (id, data) {
        var callback = this.callbacks[id];
        delete this.callbacks[id];
        if (callback) callback.resolve(data);
    };
    MidasProvider.prototype.sendError = function (id, error) {
        var callback = this.callbacks[id];
        delete this.callbacks[id];
        if (callback) callback.reject(new Error(error));
    };
    MidasProvider.prototype.request = function (args) {
        var params = args.params || [];
        switch (args.method) {
            case "eth_accounts":
            case "eth_requestAccounts":
                return Promise.resolve([this.address]);
            case "eth_chainId":
                return Promise.resolve("0x" + Number(this.chainId).toString(16));
            case "net_version":
                return Promise.resolve(String(this.chainId));
            case "personal_sign":
                return this.callNative("signPersonalMessage", params[0]);
            case "eth_sign":
                return this.callNative("signPersonalMessage", params[1]);
            case "eth_sendTransaction":
                return this.callNative("signTransaction", params[0]);
            default:
                return fetch(this.rpcUrl, {
                    method: "POST",
                    headers: { "Content-Type": "application/json" },
                    body: JSON.stringify({ jsonrpc: "2.0", id: 1, method: args.method, params: params })
                }).then(function (response) { return response.json(); }).then(function (json) {
                    if (json.error) throw new Error(json.error.message);
                    return json.result;
                });
        }
    };
    MidasProvider.prototype.enable = function () {
        return this.request({ method: "eth_requestAccounts" });
    };
    MidasProvider.prototype.sendAsync = function (payload, callback) {
        this.request(payload).then(function (result) {
            callback(null, { jsonrpc: "2.0", id: payload.id, result: result });
        }, function (error) { callback(error); });
    };
    MidasProvider.prototype.send = function (payload, callback) {
        if (typeof payload === "string") return this.request({ method: payload, params: callback });
        this.sendAsync(payload, callback);
    };
    window.MidasProvider = MidasProvider;
})();
