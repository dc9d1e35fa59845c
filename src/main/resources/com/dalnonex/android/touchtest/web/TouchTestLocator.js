/*
 * TouchTest's page script, injected into the app's web views (TTWebViewClientWrapper.loadScripts) as
 * the body of a function: it finds elements by locator, plays actions, answers outputs. Replies are
 * JSON text: {"value": ...}, or {"error": message id, "locator": ...} when an element is missing.
 * Loaded as a javascript: URL, whose newlines are dropped and whose escapes are decoded: block
 * comments only, every statement ended, no per-cent sign.
 */
if (window.ttr_initialized) {
	return;
}
var frames = [];
var dialogs = {alert: [], confirmation: [], prompt: []};

function win() {
	return frames.length ? frames[frames.length - 1].contentWindow : window;
}

function doc() {
	return win().document;
}

function text(e) {
	return String(e.innerText || e.textContent || '').replace(/\s+/g, ' ').trim();
}

function attr(e, name) {
	return e.getAttribute ? e.getAttribute(name) : null;
}

function matches(how, v, e) {
	switch (how) {
	case 'id': return e.id == v;
	case 'name': return attr(e, 'name') == v;
	case 'identifier': case 'default': return e.id == v || attr(e, 'name') == v;
	case 'link': return e.tagName == 'A' && text(e) == v;
	case 'text': return text(e) == v;
	case 'partialtext': return text(e).indexOf(v) >= 0;
	case 'textstartswith': return text(e).indexOf(v) == 0;
	case 'textendswith': return text(e).slice(-v.length) == v;
	case 'tag': case 'tagname': return e.tagName.toLowerCase() == v.toLowerCase();
	case 'classname': case 'class': return (' ' + e.className + ' ').indexOf(' ' + v + ' ') >= 0;
	case 'placeholder': return attr(e, 'placeholder') == v;
	}
	return false;
}

/* Every element that the locator finds: "how=value", a bare XPath, or a bare id or name. */
function find(locator) {
	var m = /^(\w+)=([\s\S]*)$/.exec(locator), d = doc(), list = [], i;
	var how = m ? m[1].toLowerCase() : (/^[\/(]/.test(locator) ? 'xpath' : 'default'), v = m ? m[2] : locator;
	if (how == 'xpath') {
		var r = d.evaluate(v, d, null, 7, null);
		for (i = 0; i < r.snapshotLength; i++) {
			list.push(r.snapshotItem(i));
		}
		return list;
	}
	if (how == 'css') {
		return Array.prototype.slice.call(d.querySelectorAll(v));
	}
	var all = d.getElementsByTagName('*');
	for (i = 0; i < all.length; i++) {
		if (matches(how, v, all[i])) {
			list.push(all[i]);
		}
	}
	/* a text also matches the element's ancestors: keep the innermost */
	return how.indexOf('text') < 0 ? list : list.filter(function (e) {
		return !list.some(function (o) { return o != e && e.contains(o); });
	});
}

function one(locator) {
	var e = find(locator)[0];
	if (!e) {
		throw {notFound: locator};
	}
	return e;
}

/* The element's rect in the web view's page (selected frames' offsets added), unless local. */
function rect(e, local) {
	var r = e.getBoundingClientRect(), x = r.left, y = r.top, i;
	for (i = 0; !local && i < frames.length; i++) {
		var f = frames[i].getBoundingClientRect();
		x += f.left;
		y += f.top;
	}
	return {x: x, y: y, w: r.width, h: r.height};
}

function center(e) {
	var r = rect(e, true);
	return {x: r.x + r.w / 2, y: r.y + r.h / 2};
}

function visible(e) {
	var r = rect(e, true), s = e.ownerDocument.defaultView.getComputedStyle(e);
	return r.w > 0 && r.h > 0 && s.visibility != 'hidden' && s.display != 'none';
}

function type(e) {
	return e.tagName == 'INPUT' ? String(e.type || 'text').toLowerCase() : e.tagName.toLowerCase();
}

function fire(e, name, point) {
	var w = e.ownerDocument.defaultView;
	var ev = point ? new w.MouseEvent(name, {bubbles: true, cancelable: true, clientX: point.x, clientY: point.y})
		: new w.Event(name, {bubbles: true, cancelable: true});
	e.dispatchEvent(ev);
}

function setValue(e, value) {
	if (e.focus) {
		e.focus();
	}
	e.value = value;
	fire(e, 'input');
	fire(e, 'change');
}

function drag(e, from, to) {
	fire(e, 'mousedown', from);
	var target = doc().elementFromPoint(to.x, to.y) || e;
	fire(target, 'mousemove', to);
	fire(target, 'mouseup', to);
}

/* Joined with commas, a comma inside a value written CSV_COMMA, as the native outputs do. */
function csv(values) {
	return values.map(function (v) { return v == null ? '' : String(v).replace(/,/g, 'CSV_COMMA'); }).join(',');
}

/* "locator@attribute" */
function attributeOf(locator, each) {
	var at = locator.lastIndexOf('@'), name = locator.slice(at + 1), list = find(locator.slice(0, at));
	if (!each && !list.length) {
		throw {notFound: locator};
	}
	return list.map(function (e) { return attr(e, name); });
}

function options(locator, label) {
	return csv(Array.prototype.map.call(one(locator).options, function (o) { return label ? text(o) : o.value; }));
}

var actions = {
	type: function (p) { setValue(one(p.arg1), p.arg2); },
	selectFrame: function (p) {
		if (!p.arg1 || p.arg1 == 'relative=top') {
			frames = [];
		} else if (p.arg1 == 'relative=parent') {
			frames.pop();
		} else {
			var f = one(p.arg1);
			if (!f.contentWindow) {
				throw {notFound: p.arg1};
			}
			frames.push(f);
		}
	},
	dragAndDrop: function (p) {
		var e = one(p.arg1), c = center(e), o = String(p.arg2).split(',');
		drag(e, c, {x: c.x + Number(o[0]), y: c.y + Number(o[1])});
	},
	dragAndDropToObject: function (p) {
		var e = one(p.arg1);
		drag(e, center(e), center(one(p.arg2)));
	},
	runScript: function (p) { win().eval(p.arg1); },
	/* scrolls the element by "x,y": pixels, or with arg3 "percent" parts of its scroll range */
	scroll: function (p) {
		var e = one(p.arg1), o = String(p.arg2 || '').split(',');
		if (e == doc().body || e == doc().documentElement) {
			e = doc().scrollingElement || doc().documentElement;
		}
		if (!p.arg2) {
			e.scrollIntoView();
			return;
		}
		var dx = Number(o[0]) || 0, dy = Number(o[1]) || 0;
		if (p.arg3 == 'percent') {
			dx = dx * (e.scrollWidth - e.clientWidth) / 100;
			dy = dy * (e.scrollHeight - e.clientHeight) / 100;
		}
		e.scrollLeft += dx;
		e.scrollTop += dy;
	},
	/* the option by "label=", "value=", "index=" or its text */
	select: function (p) {
		var e = one(p.arg1), m = /^(label|value|index)=([\s\S]*)$/.exec(p.arg2), i;
		for (i = 0; i < e.options.length; i++) {
			var o = e.options[i];
			if (m ? (m[1] == 'value' ? o.value : m[1] == 'index' ? String(i) : text(o)) == m[2] : text(o) == p.arg2) {
				e.selectedIndex = i;
				fire(e, 'change');
				return;
			}
		}
		throw {notFound: p.arg2};
	},
	touchUp: function (p) {
		var e = one(p.arg1);
		fire(e, 'touchend');
		fire(e, 'mouseup', center(e));
	},
	/* from the point "x,y" by "dx,dy" (web view pixels) in arg3 steps of arg4 ms */
	pan: function (p) {
		var s = window.devicePixelRatio || 1, a = String(p.arg1).split(','), o = String(p.arg2).split(',');
		var n = Math.max(1, Number(p.arg3) || 1), x = a[0] / s, y = a[1] / s, dx = o[0] / s, dy = o[1] / s;
		var e = doc().elementFromPoint(x, y) || doc().body, i;
		fire(e, 'mousedown', {x: x, y: y});
		for (i = 1; i <= n; i++) {
			win().setTimeout(fire, i * Number(p.arg4), e, i < n ? 'mousemove' : 'mouseup', {x: x + dx * i / n, y: y + dy * i / n});
		}
	}
};
actions.typePassword = actions.type;

function shift(list) {
	return list.length ? list.shift() : '';
}

var outputs = {
	elementPresent: function (a) { return find(a).length > 0; },
	elementVisible: function (a) { var e = find(a)[0]; return !!e && visible(e); },
	elementReadyForAction: function (a) { var e = find(a)[0]; return !!e && visible(e) && !e.disabled; },
	elementChecked: function (a) { return !!one(a).checked; },
	textPresent: function (a) { return text(doc().body).indexOf(a) >= 0; },
	elementText: function (a) { return text(one(a)); },
	inputValue: function (a) { return one(a).value; },
	innerHTML: function (a) { return one(a).innerHTML; },
	attributeValue: function (a) { return attributeOf(a)[0]; },
	allAttributeValue: function (a) { return csv(attributeOf(a, true)); },
	allElementText: function (a) { return csv(find(a).map(text)); },
	allSelectOptionLabels: function (a) { return options(a, true); },
	allSelectOptionValues: function (a) { return options(a, false); },
	xpathCount: function (a) { return find(a).length; },
	title: function () { return doc().title; },
	location: function () { return win().location.href; },
	htmlSource: function () { return doc().documentElement.outerHTML; },
	bodyText: function () { return text(doc().body); },
	eval: function (a) { return String(win().eval(a)); },
	cookie: function () { return doc().cookie; },
	cookieByName: function (a) {
		var c = doc().cookie.split(/;\s*/).filter(function (c) { return c.indexOf(a + '=') == 0; })[0];
		return c ? c.slice(a.length + 1) : '';
	},
	alert: function () { return shift(dialogs.alert); },
	confirmation: function () { return shift(dialogs.confirmation); },
	prompt: function () { return shift(dialogs.prompt); }
};

/* Runs one job and gives its reply. */
function reply(job) {
	try {
		var v = job();
		return JSON.stringify({value: v === undefined ? null : v});
	} catch (e) {
		if (e && e.notFound !== undefined) {
			return JSON.stringify({error: 'ElementNotFound', locator: e.notFound});
		}
		throw e;
	}
}

function unsupported(name) {
	return JSON.stringify({error: 'CommandNotSupported', locator: name});
}

/* dialogs are answered at once and kept for the alert, confirmation and prompt outputs */
window.alert = function (m) { dialogs.alert.push(String(m)); };
window.confirm = function (m) { dialogs.confirmation.push(String(m)); return true; };
window.prompt = function (m, d) { dialogs.prompt.push(String(m)); return d || ''; };

window.TouchTestLocator = {
	/* {x, y, w, h, type} of the first element found, or "" */
	inspectWithLocator: function (locator) {
		var e = find(locator)[0];
		if (!e) {
			return '';
		}
		var r = rect(e);
		r.type = type(e);
		return JSON.stringify(r);
	},
	/* the element at the point: its x, y, type and locators as Locator.parse reads them */
	inspectWithPoint: function (x, y) {
		var e = doc().elementFromPoint(x, y);
		if (!e) {
			return '';
		}
		var r = rect(e), locators = {tagname: e.tagName.toLowerCase()}, path = '', n;
		for (n = e; n && n.nodeType == 1; n = n.parentNode) {
			var i = 1, s = n.previousElementSibling;
			for (; s; s = s.previousElementSibling) {
				i += s.tagName == n.tagName ? 1 : 0;
			}
			path = '/' + n.tagName.toLowerCase() + '[' + i + ']' + path;
		}
		locators.xpath = {xpath_1: path};
		if (e.id) {
			locators.id = e.id;
		}
		if (attr(e, 'name')) {
			locators.name = attr(e, 'name');
		}
		return JSON.stringify({x: r.x, y: r.y, type: type(e),
			locators: {selected: e.id ? 'id' : 'xpath.xpath_1', locators: locators}});
	},
	/* {"name", "data": {"params": {...}}} */
	performAction: function (action) {
		var f = actions[action.name];
		return f ? reply(function () { f(action.data.params); return true; }) : unsupported(action.name);
	},
	/* {"command": "output-...", "params": {"arg1"}} */
	getOutput: function (output) {
		var f = outputs[output.command.replace(/^output-/, '')];
		return f ? reply(function () { return f(output.params.arg1); }) : unsupported(output.command);
	},
	setInputValue: function (locator, encoded) {
		return reply(function () { setValue(one(locator), decodeURIComponent(encoded.replace(/\+/g, ' '))); return true; });
	},
	click: function (locator) {
		return reply(function () { one(locator).click(); return true; });
	}
};
window.ttr_initialized = true;
