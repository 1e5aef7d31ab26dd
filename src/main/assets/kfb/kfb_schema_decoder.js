// KFB binary <-> runtime JSON, driven by kfb_schema.json. KFB is little-endian with no header: the
// root type's fields in order. bool is 1 byte, int32 and float 4, string an int32 byte count and
// UTF-8, list:<kind> an int32 count and the items; a type name stands for its fields inline.
var KfbUtf8 = {
  encode: function (s) {
    var out = [];
    for (var i = 0; i < s.length; i++) {
      var c = s.charCodeAt(i);
      if (c >= 0xD800 && c < 0xDC00 && i + 1 < s.length) c = 0x10000 + ((c - 0xD800) << 10) + (s.charCodeAt(++i) - 0xDC00);
      if (c < 0x80) out.push(c);
      else if (c < 0x800) out.push(0xC0 | c >> 6, 0x80 | c & 63);
      else if (c < 0x10000) out.push(0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63);
      else out.push(0xF0 | c >> 18, 0x80 | c >> 12 & 63, 0x80 | c >> 6 & 63, 0x80 | c & 63);
    }
    return out;
  },
  decode: function (b) {
    var s = '';
    for (var i = 0; i < b.length;) {
      var c = b[i++];
      if (c >= 0xF0) {
        c = ((c & 7) << 18 | (b[i++] & 63) << 12 | (b[i++] & 63) << 6 | b[i++] & 63) - 0x10000;
        s += String.fromCharCode(0xD800 + (c >> 10), 0xDC00 + (c & 1023));
        continue;
      }
      if (c >= 0xE0) c = (c & 15) << 12 | (b[i++] & 63) << 6 | b[i++] & 63;
      else if (c >= 0xC0) c = (c & 31) << 6 | b[i++] & 63;
      s += String.fromCharCode(c);
    }
    return s;
  }
};

var KfbSchema = {
  fromBase64: function (b64) {
    var s = atob(b64), b = new Uint8Array(s.length);
    for (var i = 0; i < s.length; i++) b[i] = s.charCodeAt(i);
    return b;
  },
  toBase64: function (b) {
    var s = '';
    for (var i = 0; i < b.length; i++) s += String.fromCharCode(b[i]);
    return btoa(s);
  },

  decode: function (schema, bytes) {
    var view = new DataView(bytes.buffer, bytes.byteOffset, bytes.byteLength), pos = 0;
    function need(n) { if (n < 0 || pos + n > bytes.length) throw new Error('KFB 数据在偏移 ' + pos + ' 处不完整'); }
    function read(kind) {
      var v, i;
      if (kind === 'bool') { need(1); return bytes[pos++] !== 0; }
      if (kind === 'int32' || kind === 'float') { need(4); v = kind === 'int32' ? view.getInt32(pos, true) : view.getFloat32(pos, true); pos += 4; return v; }
      if (kind === 'string') { var n = read('int32'); need(n); v = KfbUtf8.decode(bytes.subarray(pos, pos + n)); pos += n; return v; }
      if (kind.indexOf('list:') === 0) {
        var count = read('int32'), list = [];
        if (count < 0) throw new Error('KFB 列表长度无效：' + count);
        for (i = 0; i < count; i++) list.push(read(kind.substring(5)));
        return list;
      }
      var fields = schema.types[kind], obj = {};
      if (!fields) throw new Error('Schema 中没有类型 ' + kind);
      for (i = 0; i < fields.length; i++) obj[fields[i][0]] = read(fields[i][1]);
      return obj;
    }
    var value = read(schema.root);
    if (pos !== bytes.length) throw new Error('KFB 解析后剩余 ' + (bytes.length - pos) + ' 字节');
    return {type: schema.root, value: value};
  },

  encode: function (schema, runtime) {
    if (!runtime || runtime.type !== schema.root || typeof runtime.value !== 'object') throw new Error('不是 ' + schema.root + ' 运行时 JSON');
    var out = [], scratch = new DataView(new ArrayBuffer(4));
    function bad(path, what) { return new Error(path + ' 应为 ' + what); }
    function four() { for (var i = 0; i < 4; i++) out.push(scratch.getUint8(i)); }
    function write(kind, v, path) {
      var i;
      if (kind === 'bool') { if (typeof v !== 'boolean') throw bad(path, 'true/false'); out.push(v ? 1 : 0); }
      else if (kind === 'int32') { if (typeof v !== 'number' || v !== (v | 0)) throw bad(path, 'int32'); scratch.setInt32(0, v, true); four(); }
      else if (kind === 'float') { if (typeof v !== 'number') throw bad(path, 'float'); scratch.setFloat32(0, v, true); four(); }
      else if (kind === 'string') {
        if (typeof v !== 'string') throw bad(path, '字符串');
        var u = KfbUtf8.encode(v);
        write('int32', u.length, path);
        for (i = 0; i < u.length; i++) out.push(u[i]);
      } else if (kind.indexOf('list:') === 0) {
        if (!(v instanceof Array)) throw bad(path, '列表');
        write('int32', v.length, path);
        for (i = 0; i < v.length; i++) write(kind.substring(5), v[i], path + '[' + i + ']');
      } else {
        var fields = schema.types[kind];
        if (!fields) throw new Error('Schema 中没有类型 ' + kind);
        if (!v || typeof v !== 'object') throw bad(path, kind);
        for (i = 0; i < fields.length; i++) {
          if (!(fields[i][0] in v)) throw new Error('缺少字段 ' + path + '.' + fields[i][0]);
          write(fields[i][1], v[fields[i][0]], path + '.' + fields[i][0]);
        }
      }
    }
    write(schema.root, runtime.value, schema.root);
    return new Uint8Array(out);
  }
};
