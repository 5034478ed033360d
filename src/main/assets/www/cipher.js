// Cipher of enc.html and enc_kitkat.html: XOR with a key shared with the site's server, as hex.
var KEY = "IngressMobile";
function encrypt(text) {
    var out = "";
    for (var i = 0; i < text.length; i++) out += ("000" + (text.charCodeAt(i) ^ KEY.charCodeAt(i % KEY.length)).toString(16)).slice(-4);
    return out;
}
function decrypt(hex) {
    var out = "";
    for (var i = 0; i + 4 <= hex.length; i += 4) out += String.fromCharCode(parseInt(hex.substr(i, 4), 16) ^ KEY.charCodeAt(i / 4 % KEY.length));
    return out;
}
