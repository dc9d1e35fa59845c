// The injected page script (argv[2]) on a small fake DOM.
'use strict';
const assert = require('assert');
const src = require('fs').readFileSync(process.argv[2], 'utf8');
// A javascript: URL drops newlines and tabs and decodes per-cent escapes.
assert(!src.includes('%'), 'no per-cent sign in the script');
const body = src.replace(/[\r\n\t]/g, '');

class Ev { constructor(type, init) { Object.assign(this, init, { type }); } }

class El {
	constructor(tag, props, kids) {
		Object.assign(this, { tagName: tag.toUpperCase(), nodeType: 1, id: '', className: '', attrs: {}, events: [],
			rect: { left: 0, top: 0, width: 10, height: 10 }, style: { visibility: 'visible', display: 'block' },
			scrollLeft: 0, scrollTop: 0 }, props);
		this.children = [];
		(kids || []).forEach((k) => {
			if (typeof k === 'string') { this.text = (this.text || '') + k; } else { k.parentNode = this; this.children.push(k); }
		});
		if (tag === 'select') { this.options = this.children; this.selectedIndex = 0; }
	}
	get textContent() { return (this.text || '') + this.children.map((c) => c.textContent).join(''); }
	get innerHTML() { return this.children.map((c) => '<' + c.tagName.toLowerCase() + '>').join('') + (this.text || ''); }
	get previousElementSibling() { const s = this.parentNode ? this.parentNode.children : []; return s[s.indexOf(this) - 1] || null; }
	get ownerDocument() { let n = this; while (n.parentNode) { n = n.parentNode; } return n.doc; }
	all() { return [].concat(...this.children.map((c) => [c].concat(c.all()))); }
	getAttribute(name) { return name in this.attrs ? this.attrs[name] : null; }
	contains(o) { return o === this || this.all().includes(o); }
	getBoundingClientRect() { return this.rect; }
	dispatchEvent(ev) { this.events.push(ev); }
	click() { this.events.push({ type: 'click' }); }
}

function el(tag, props, ...kids) { return new El(tag, props, kids); }
const delays = [];

function page(root, title) {
	const win = { Event: Ev, MouseEvent: Ev, devicePixelRatio: 2, location: { href: 'http://host/page' },
		setTimeout: (f, ms, ...args) => { delays.push(ms); f(...args); },
		getComputedStyle: (e) => e.style };
	const doc = { title, cookie: 'a=1; sid=x=y', documentElement: root, body: root.children[0], defaultView: win,
		getElementsByTagName: () => [root].concat(root.all()),
		querySelectorAll: (sel) => root.all().filter((e) => e.tagName === sel.toUpperCase()),
		// "//tag" and "//tag[@name='value']" only
		evaluate: (xpath) => {
			const m = /^\/\/(\w+)(?:\[@(\w+)='([^']*)'\])?$/.exec(xpath);
			const hits = root.all().filter((e) => e.tagName === m[1].toUpperCase() && (!m[2] || e.getAttribute(m[2]) === m[3]));
			return { snapshotLength: hits.length, snapshotItem: (i) => hits[i] };
		},
		elementFromPoint: (x, y) => root.all().filter((e) => { const r = e.rect; return x >= r.left && x < r.left + r.width && y >= r.top && y < r.top + r.height; }).pop() || null };
	root.doc = doc;
	root.all().forEach((e) => { if (e.tagName === 'IFRAME') { e.contentWindow = e.frameWindow; } });
	win.document = doc;
	win.eval = (code) => new Function('window', 'document', 'return eval(' + JSON.stringify(code) + ')')(win, doc);
	new Function('window', 'document', body)(win, doc);
	return win;
}

const frameRoot = el('html', {}, el('body', {}, el('button', { id: 'inner', rect: { left: 5, top: 6, width: 10, height: 10 } }, 'In')));
const frameWin = page(frameRoot, 'frame');
const name = el('input', { id: 'user', type: 'text', value: 'bob', attrs: { name: 'login', placeholder: 'Your name' }, rect: { left: 10, top: 20, width: 100, height: 30 } });
const box = el('input', { id: 'ok', type: 'checkbox', checked: true });
const hidden = el('div', { id: 'hid', style: { visibility: 'hidden', display: 'block' } }, 'secret');
const link = el('a', { id: '', className: 'nav main', attrs: { href: '/h' }, rect: { left: 200, top: 0, width: 50, height: 20 } }, 'Home, sweet');
const select = el('select', { id: 'sel' }, el('option', { value: 'r' }, 'Red'), el('option', { value: 'g' }, 'Green'));
const drop = el('div', { id: 'drop', rect: { left: 300, top: 300, width: 20, height: 20 }, scrollWidth: 100, clientWidth: 50,
	scrollHeight: 300, clientHeight: 100 }, el('span', {}, 'Drop here'));
const frame = el('iframe', { id: 'f', frameWindow: frameWin, rect: { left: 100, top: 200, width: 50, height: 50 } });
const root = el('html', { outerHTML: '<html>' }, el('body', {}, name, box, hidden, link, select, drop, frame));
const win = page(root, 'Shop');
const T = win.TouchTestLocator;
const act = (name, arg1, arg2, arg3, arg4) => JSON.parse(T.performAction({ name, data: { params: { arg1, arg2, arg3, arg4 } } }));
const out = (command, arg1) => JSON.parse(T.getOutput({ command: 'output-' + command, params: { arg1, arg2: '' } })).value;

// the guard, and locators in every form
assert.strictEqual(win.ttr_initialized, true);
new Function('window', 'document', body)(win, root.doc);
assert.strictEqual(win.TouchTestLocator, T, 'a loaded page keeps its script');
assert.deepStrictEqual(JSON.parse(T.inspectWithLocator('id=user')), { x: 10, y: 20, w: 100, h: 30, type: 'text' });
for (const [locator, found] of [['name=login', name], ['login', name], ['css=select', select],
	['//input[@name=\'login\']', name], ['xpath=//option', select.children[0]], ['link=Home, sweet', link],
	['text=Drop here', drop.children[0]], ['partialText=sweet', link],
	['tag=A', link], ['classname=main', link], ['placeholder=Your name', name]]) {
	found.rect.left += 1000;
	assert.strictEqual(JSON.parse(T.inspectWithLocator(locator)).x, found.rect.left, locator);
	found.rect.left -= 1000;
}
assert.strictEqual(T.inspectWithLocator('id=none'), '');
const at = JSON.parse(T.inspectWithPoint(15, 25));
assert.deepStrictEqual([at.x, at.y, at.type], [10, 20, 'text']);
assert.deepStrictEqual(at.locators, { selected: 'id', locators: { tagname: 'input', id: 'user', name: 'login', xpath: { xpath_1: '/html[1]/body[1]/input[1]' } } });

// actions
assert.deepStrictEqual(act('type', 'id=user', 'alice'), { value: true });
assert.deepStrictEqual([name.value, name.events.map((e) => e.type)], ['alice', ['input', 'change']]);
assert.deepStrictEqual(JSON.parse(T.setInputValue('id=user', 'a+b%2Bc')), { value: true });
assert.strictEqual(name.value, 'a b+c');
T.click('link=Home, sweet');
assert.strictEqual(link.events.pop().type, 'click');
act('dragAndDrop', 'id=user', '+5,-10');
assert.deepStrictEqual(name.events.slice(-3).map((e) => [e.type, e.clientX, e.clientY]), [['mousedown', 60, 35], ['mousemove', 65, 25], ['mouseup', 65, 25]]);
act('dragAndDropToObject', 'id=user', 'id=drop');
assert.deepStrictEqual(drop.events.map((e) => [e.type, e.clientX]), [['mousemove', 310], ['mouseup', 310]]);
act('runScript', 'document.title = "Changed"');
assert.strictEqual(out('title'), 'Changed');
act('scroll', 'id=drop', '10,50', 'percent');
assert.deepStrictEqual([drop.scrollLeft, drop.scrollTop], [5, 100]);
act('select', 'id=sel', 'label=Green');
assert.strictEqual(select.selectedIndex, 1);
assert.deepStrictEqual(act('select', 'id=sel', 'Blue'), { error: 'ElementNotFound', locator: 'Blue' });
act('touchUp', 'id=ok');
assert.deepStrictEqual(box.events.map((e) => e.type), ['touchend', 'mouseup']);
act('pan', '20.0,40.0', '20.0,0.0', '2', '20');
assert.deepStrictEqual(name.events.slice(-3).map((e) => [e.type, e.clientX, e.clientY]), [['mousedown', 10, 20], ['mousemove', 15, 20], ['mouseup', 20, 20]]);
assert.deepStrictEqual(delays, [20, 40]);
assert.deepStrictEqual(act('fly', 'id=user'), { error: 'CommandNotSupported', locator: 'fly' });
assert.deepStrictEqual(act('type', 'id=none', 'x'), { error: 'ElementNotFound', locator: 'id=none' });
act('selectFrame', 'id=f');
assert.deepStrictEqual(JSON.parse(T.inspectWithLocator('id=inner')), { x: 105, y: 206, w: 10, h: 10, type: 'button' });
assert.strictEqual(out('title'), 'frame');
act('selectFrame', 'relative=top');
assert.strictEqual(T.inspectWithLocator('id=inner'), '');

// outputs
win.alert('Hi');
assert.strictEqual(win.confirm('Sure?'), true);
for (const [command, arg, value] of [['elementPresent', 'id=none', false],
	['elementVisible', 'id=user', true], ['elementVisible', 'id=hid', false], ['elementReadyForAction', 'id=user', true],
	['elementChecked', 'id=ok', true], ['textPresent', 'sour', false],
	['elementText', 'id=drop', 'Drop here'], ['inputValue', 'id=user', 'a b+c'], ['innerHTML', 'id=drop', '<span>'],
	['attributeValue', 'id=user@placeholder', 'Your name'], ['allAttributeValue', 'tag=input@placeholder', 'Your name,'],
	['allElementText', 'tag=a', 'HomeCSV_COMMA sweet'],
	['allSelectOptionLabels', 'id=sel', 'Red,Green'], ['allSelectOptionValues', 'id=sel', 'r,g'], ['xpathCount', '//input', 2],
	['title', '', 'Changed'], ['htmlSource', '', '<html>'],
	['bodyText', '', 'secretHome, sweetRedGreenDrop here'], ['eval', '6*7', '42'],
	['cookieByName', 'sid', 'x=y'], ['alert', '', 'Hi'], ['alert', '', ''],
	['confirmation', '', 'Sure?']]) {
	assert.deepStrictEqual(out(command, arg), value, command + ' ' + arg);
}
assert.deepStrictEqual(JSON.parse(T.getOutput({ command: 'output-nothing', params: {} })), { error: 'CommandNotSupported', locator: 'output-nothing' });
console.log('TouchTestLocator.js: all checks passed');
