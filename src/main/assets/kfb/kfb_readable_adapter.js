// Runtime JSON <-> semantic JSON and XML, driven by kfb_dump_layout.json: the readable field names of
// each type from the class dump, in the schema's field order. Semantic JSON is the value tree under
// the root type's name; XML is the same tree, an element per field and an <item> per list entry.
var KfbReadable = {
  // Walks value by kind; rename(kind, fields, names, v) maps one object's fields.
  map: function (schema, kind, v, rename) {
    if (kind.indexOf('list:') === 0) {
      var list = [];
      for (var i = 0; i < v.length; i++) list.push(KfbReadable.map(schema, kind.substring(5), v[i], rename));
      return list;
    }
    return schema.types[kind] ? rename(kind, v) : v;
  },

  toSemantic: function (schema, layout, runtime) {
    var tree = {};
    tree[schema.root] = KfbReadable.map(schema, schema.root, runtime.value, function rename(kind, v) {
      var fields = schema.types[kind], o = {};
      for (var i = 0; i < fields.length; i++) o[layout[kind][i]] = KfbReadable.map(schema, fields[i][1], v[fields[i][0]], rename);
      return o;
    });
    return tree;
  },

  fromSemantic: function (schema, layout, semantic) {
    if (!semantic || typeof semantic !== 'object' || !(schema.root in semantic)) throw new Error('不是 ' + schema.root + ' 语义 JSON');
    return {type: schema.root, value: KfbReadable.map(schema, schema.root, semantic[schema.root], function rename(kind, v) {
      var fields = schema.types[kind], o = {};
      if (!v || typeof v !== 'object') throw new Error(kind + ' 应为对象');
      for (var i = 0; i < fields.length; i++) {
        if (!(layout[kind][i] in v)) throw new Error('缺少字段 ' + kind + '.' + layout[kind][i]);
        var x = v[layout[kind][i]];
        if (fields[i][1].indexOf('list:') === 0 && !(x instanceof Array)) throw new Error(kind + '.' + layout[kind][i] + ' 应为列表');
        o[fields[i][0]] = KfbReadable.map(schema, fields[i][1], x, rename);
      }
      return o;
    })};
  },

  toXml: function (schema, layout, runtime) {
    function esc(s) { return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;'); }
    function el(name, kind, v, indent) {
      var inner = [], i;
      if (kind.indexOf('list:') === 0) for (i = 0; i < v.length; i++) inner.push(el('item', kind.substring(5), v[i], indent + '  '));
      else if (schema.types[kind]) for (i = 0; i < schema.types[kind].length; i++) inner.push(el(layout[kind][i], schema.types[kind][i][1], v[schema.types[kind][i][0]], indent + '  '));
      else return indent + '<' + name + '>' + esc(String(v)) + '</' + name + '>';
      return indent + '<' + name + '>' + (inner.length ? '\n' + inner.join('\n') + '\n' + indent : '') + '</' + name + '>';
    }
    return '<?xml version="1.0" encoding="UTF-8"?>\n' + el(schema.root, schema.root, runtime.value, '') + '\n';
  },

  fromXml: function (schema, layout, text) {
    var token = /<\?[\s\S]*?\?>|<!--[\s\S]*?-->|<(\/?)([A-Za-z_][\w.\-]*)\s*(\/?)>|([^<]+)|(<)/g, m, top = {kids: []}, stack = [top];
    while ((m = token.exec(text)) !== null) {
      var node = stack[stack.length - 1];
      if (m[5]) throw new Error('XML 格式错误：偏移 ' + m.index);
      if (m[4] !== undefined && m[4] !== '') node.text = (node.text || '') + m[4];
      else if (m[2] && m[1]) {
        if (stack.length < 2 || node.name !== m[2]) throw new Error('XML 标签不匹配：</' + m[2] + '>');
        stack.pop();
      } else if (m[2]) {
        var child = {name: m[2], kids: []};
        node.kids.push(child);
        if (!m[3]) stack.push(child);
      }
    }
    if (stack.length !== 1 || top.kids.length !== 1 || top.kids[0].name !== schema.root) throw new Error('不是 ' + schema.root + ' XML');
    function unesc(s) { return s.replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"').replace(/&apos;/g, "'").replace(/&amp;/g, '&'); }
    function conv(kind, n) {
      var i, s = unesc(n.text || '');
      if (kind.indexOf('list:') === 0) {
        var list = [];
        for (i = 0; i < n.kids.length; i++) list.push(conv(kind.substring(5), n.kids[i]));
        return list;
      }
      var fields = schema.types[kind];
      if (fields) {
        var o = {};
        for (i = 0; i < fields.length; i++) {
          var k = null;
          for (var j = 0; j < n.kids.length && !k; j++) if (n.kids[j].name === layout[kind][i]) k = n.kids[j];
          if (!k) throw new Error('缺少元素 ' + n.name + '/' + layout[kind][i]);
          o[fields[i][0]] = conv(fields[i][1], k);
        }
        return o;
      }
      if (kind === 'string') return s;
      if (kind === 'bool') { if (s.trim() !== 'true' && s.trim() !== 'false') throw new Error(n.name + ' 应为 true/false'); return s.trim() === 'true'; }
      var v = Number(s.trim());
      if (s.trim() === '' || isNaN(v) && s.trim() !== 'NaN') throw new Error(n.name + ' 应为数字：' + s);
      return v;
    }
    return {type: schema.root, value: conv(schema.root, top.kids[0])};
  }
};
